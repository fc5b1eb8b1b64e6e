/*
 * Shows a paged list of products matching a search query, or products similar to a given one, and
 * opens a product's details when a row is tapped. SearchAdapter fetches each page on a plain
 * background thread and posts it to the resultsUpdated handler, which appends it to the adapter's
 * results and refreshes the list on the UI thread. The adapter asks for the next page when the
 * list is scrolled to its end, until a page comes back empty or failed, or after the single
 * similar-products page. Thumbnails load separately through ThumbTask and are applied only to rows
 * still on screen.
 */
package com.lordelio;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.SearchRecentSuggestions;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordelio.util.General;
import com.lordelio.util.ImageCache;
import com.lordelio.util.RecentProvider;
import com.lordelio.util.UserTask;

import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrowseActivity extends ListActivity {
	/**
	 * When this extra is present, it replaces the search query, switches the adapter to similar
	 * mode and keeps the query out of recent suggestions.
	 */
	public static final String SIMILAR_QUERY = "com.lordelio.similar_query";
	
	/**
	 * Message codes for resultsUpdated; any other what, such as -1, only appends obj if present
	 * and refreshes the list.
	 */
	public static final int FORCE_TOP = 2;
	public static final int REMOVE_FOOTER = 3;
	
	protected View footerView = null;
	
	/**
	 * Created during field initialisation on the UI thread, so its messages from the fetch thread
	 * are handled on the UI thread.
	 */
	public Handler resultsUpdated = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ListView list = getListView();
			BaseAdapter adapter = (BaseAdapter)getListAdapter();
			
			// A fetched page comes as obj and joins the results here, on the UI thread, right
			// before the list is told.
			if(msg.obj != null) ((SearchAdapter)adapter).results.addAll((List<JSONObject>)msg.obj);
			
			if(msg.what == REMOVE_FOOTER) {
				((TextView)findViewById(android.R.id.empty)).setText("No results found\nfor your search.");
				// The footer is dropped only once, and the field is nulled so it is not removed
				// again.
				if(list != null && footerView != null) {
					list.removeFooterView(footerView);
					footerView = null;
				}
			}
			
			if(adapter != null) adapter.notifyDataSetChanged();
			// Sent only after the first page, so the list takes focus once its first results are
			// in.
			if(msg.what == FORCE_TOP && list != null) list.requestFocus();
		}
	};
	
	protected String query = null;
	protected Animation enlarge = null, shrink = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gen_list);
		
		enlarge = AnimationUtils.loadAnimation(this, R.anim.product_enlarge);
		shrink = AnimationUtils.loadAnimation(this, R.anim.product_shrink);

		final Intent queryIntent = getIntent();
		final String similar = queryIntent.getStringExtra(SIMILAR_QUERY);
		query = (similar != null) ? similar : queryIntent.getStringExtra(SearchManager.QUERY);
		
		TextView instructionView = (TextView)findViewById(android.R.id.empty);
		instructionView.setText(String.format("Searching for products\nmatching '%s'...", query));
		
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
				RecentProvider.AUTHORITY, RecentProvider.MODE);
		if(similar == null) suggestions.saveRecentQuery(query, null);
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The product goes to ProductActivity as the JSON object's string form under
				// EXTRA_TEXT.
				JSONObject product = (JSONObject)parent.getItemAtPosition(position);
				
				Intent specifics = new Intent(BrowseActivity.this, ProductActivity.class);
				specifics.putExtra(Intent.EXTRA_TEXT, product.toString());
				
				startActivity(specifics);
				
			}
		});
		
		ListView list = getListView();
		SearchAdapter adapter = new SearchAdapter(this, query, (similar != null) ? SearchAdapter.TYPE_SIMILAR : SearchAdapter.TYPE_SEARCH);

		// The footer is added before setListAdapter, as ListView requires for footers; it is not
		// selectable and its item is null.
		if(footerView != null) list.removeFooterView(footerView);
		footerView = adapter.footerView;
		list.addFooterView(footerView, null, false);
		
		setListAdapter(adapter);
		list.setOnScrollListener(adapter);
		// Loads the first page; later pages are requested from onScroll.
		adapter.triggerPage();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	public class SearchAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
		public static final int PAGE_SIZE = 10;
		
		public static final int TYPE_SEARCH = 1;
		public static final int TYPE_SIMILAR = 2;
		
		protected int currentPage = 0;
		
		public List<JSONObject> results = new LinkedList<JSONObject>();
		/**
		 * finished stops paging for good, fetchRequested keeps a second fetch from starting while
		 * one runs, and firstFetch picks FORCE_TOP for the first refresh.
		 */
		protected boolean finished = false, firstFetch = true, fetchRequested = false;
		protected Context context;
		protected LayoutInflater inflater;
		
		protected String query, encodedQuery;
		public final View footerView;
		protected final int adapterType;
		
		public SearchAdapter(Context context, String query, int adapterType) {
			this.context = context;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			footerView = inflater.inflate(R.layout.item_progress, null, false);
			((TextView)footerView.findViewById(android.R.id.text1)).setText(R.string.item_fetch);
			
			this.query = query;
			this.encodedQuery = URLEncoder.encode(query);
			this.adapterType = adapterType;
		}
		
		@Override
		public Object getItem(int position) {
			// Positions past the results, such as the footer row, give null.
			return (position < results.size()) ? results.get(position) : null;
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}
		
		@Override
		public int getCount() {
			return results.size();
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public void triggerPage() {
			// Flags are set here on the calling thread and cleared by the worker thread when its
			// page is done.
			if(finished || fetchRequested) return;
			fetchRequested = true;
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean foundResults = false;
					List<JSONObject> page = new LinkedList<JSONObject>();
					try {
						// The start index is 1-based: page 0 starts at 1, and page 2 starts at 21
						// with PAGE_SIZE 10.
						int start = (currentPage * PAGE_SIZE) + 1;
						String fetchurl = null;
						
						switch(adapterType) {
						case TYPE_SEARCH:
							fetchurl = String.format(General.URL_SEARCH,
									encodedQuery, start, PAGE_SIZE);
							break;
						case TYPE_SIMILAR:
							fetchurl = String.format(General.URL_SIMILAR, encodedQuery);
							break;
						}
						
						byte[] raw = General.fetchRaw(fetchurl);
						JSONArray list = new JSONArray(new String(raw));
						
						for(int i = 0; i < list.length(); i++) {
							JSONObject item = list.optJSONObject(i);
							page.add(item);
							foundResults = true;
						}
						
					} catch(Exception e) {
						e.printStackTrace();
					}
					// The page is always posted, even if it is empty after a failure, and the
					// handler appends it on the UI thread.
					Message.obtain(resultsUpdated, -1, page).sendToTarget();
					
					// An empty or failed page ends paging for good, and similar products come in one page.
					if(!foundResults || adapterType == TYPE_SIMILAR) {
						finished = true;
						resultsUpdated.sendEmptyMessage(REMOVE_FOOTER);
					}
					
					// The handler receives these messages in the order they are sent: results
					// first, then an optional footer removal, then the final refresh.
					resultsUpdated.sendEmptyMessage(firstFetch ? FORCE_TOP : -1);
					
					currentPage++;
					// Cleared only after currentPage has advanced, so a scroll-triggered fetch
					// never reuses the same start index.
					fetchRequested = false;
					firstFetch = false;
				}
			}).start();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				View child = inflater.inflate(R.layout.item_product, parent, false);
				convertView = new ProductView(context, child, enlarge, shrink, false);
			}
			
			ProductView view = (ProductView)convertView;
			JSONObject item = (JSONObject)getItem(position);
			
			String title = item.optString("title", "");
			String caption = item.optString("caption", "");
			String url = item.optString("thumb", null);
			String ean = item.optString("ean", null);
			
			view.title.setText(title);
			
			if(caption.length() > 0) {
				view.caption.setText(caption);
				view.caption.setVisibility(TextView.VISIBLE);
			} else {
				view.caption.setVisibility(TextView.GONE);
			}
			
			// When there is no EAN, the title is passed to ImageCache in its place.
			if(ean == null) ean = title;
			
			// A recycled row may still show an earlier product's image, so it is hidden until this
			// row's thumbnail arrives.
			view.image.clearAnimation();
			view.image.setVisibility(ImageView.GONE);
			
			if(url != null) {
				// Fetch image in background
				new ThumbTask().execute(position, url, ean);
			}
			
			return convertView;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			// Fires when the last visible row is the last row, counting the footer. For example,
			// with 11 rows and 8 visible, first visible 3 gives 3 + 8 = 11 and triggers a fetch,
			// while first visible 0 does not.
			if (!fetchRequested && firstVisibleItem + visibleItemCount == totalItemCount) {
				triggerPage();
            }
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {}
	}
	
	/**
	 * Carries the row position through the background fetch so end() can find which row the bitmap
	 * belongs to.
	 */
	private class ThumbTask extends UserTask<Object, Void, Object[]> {
		@Override
		public Object[] doInBackground(Object... params) {
			Integer position = (Integer)params[0];
			String url = (String)params[1];
			String ean = (String)params[2];
			
			Bitmap bitmap = ImageCache.fetchBitmap(BrowseActivity.this, url, ean);
			return new Object[] { position, bitmap };
		}
		
		@Override
		public void end(Object[] result) {
			ListView list = getListView();
			
			if(list != null) {
				int position = (Integer)result[0];
				Bitmap bitmap = (Bitmap)result[1];
				
				// Rows scrolled off screen are skipped. The child index is relative to the first
				// visible row: position 12 with first visible 9 gives child 3.
				if(position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition()) {
					int visible = position - list.getFirstVisiblePosition();
					ProductView view = (ProductView)list.getChildAt(visible);
					
					if(bitmap != null) {
						view.image.setVisibility(ImageView.VISIBLE);
						view.image.setImageBitmap(bitmap);
						view.triggerSize(false);
					}
				}
			}
		}
	}
}
