package com.lordelio;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lordelio.util.General;

import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows reviews for a single product, identified by its EAN.
 * 
 */
public class ReviewActivity extends ListActivity {
	
	public static final String TAG = ReviewActivity.class.toString();
	
	/**
	 * FORCE_TOP follows the first fetch; the handler treats it like any other refresh.
	 */
	public static final int FORCE_TOP = 2;

	/**
	 * Sent when paging stops, to drop the progress footer.
	 */
	public static final int REMOVE_FOOTER = 3;
	
	protected LayoutInflater inflater = null;
	
	protected String ean = null;
	 
	protected View footerView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.gen_list);

		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		TextView empty = (TextView)findViewById(android.R.id.empty);
		empty.setText("Searching for\nproduct reviews...");
		
		// The EAN comes from EXTRA_TITLE and is URL-encoded by the adapter, so it must be present.
		ean = this.getIntent().getStringExtra(Intent.EXTRA_TITLE);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The list is set up once: coming back to the screen keeps the reviews already loaded
		if (this.getListAdapter() != null) return;

		ListView list = this.getListView();
		
		// attach adapter for showing items
		ReviewAdapter adapter = new ReviewAdapter(ean);
		
		// add footerview for progress indicator
		this.footerView = adapter.footerView;
		// The footer goes in before setListAdapter, which older platform versions require.
		list.addFooterView(footerView, null, false);
		
		this.setListAdapter(adapter);		

		// when list scrolled onto footer, start loading
		list.setOnScrollListener(adapter);
		// The first page loads at once rather than waiting for a scroll.
		adapter.triggerPage();
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
	}

	/**
	 * Handle updates when {@link ReviewAdapter} has new results. Only
	 * on {@link Handler#sendEmptyMessage(int)}.
	 */
	public Handler resultsUpdated = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// check if I need to stop fetching
			ListView list = getListView();
			BaseAdapter adapter = (BaseAdapter)getListAdapter();
			
			// A fetched page comes as obj and joins the results here, on the UI thread, right
			// before the list is told.
			if (msg.obj != null) ((ReviewAdapter)adapter).results.addAll((List<JSONObject>)msg.obj);
			
			// The empty text is only visible when no reviews were loaded.
			if (msg.what == REMOVE_FOOTER) {
				// remove empty progress view 
				TextView empty = (TextView)findViewById(android.R.id.empty);
				empty.setText("No reviews found\nfor this product.");

				// Clearing footerView keeps a second REMOVE_FOOTER from removing it again.
				if (list != null && footerView != null) {
					list.removeFooterView(footerView);
					footerView = null;
				}
			}
			
			if (adapter != null)
				adapter.notifyDataSetChanged();
			
		}
	};
	
	/**
	 * Internal {@link BaseAdapter} that provides {@link View} for each review
	 * in list, fetching further pages as the list is scrolled to its end.
	 *
	 */
	public class ReviewAdapter extends BaseAdapter implements OnScrollListener {
		
		public static final int PAGE_SIZE = 5;

		protected int currentPage = 0;

		public List<JSONObject> results = new LinkedList<JSONObject>();

		protected boolean finished = false;
		protected boolean firstFetch = true;
		
		protected boolean fetchRequested = false;
		
		public final View footerView;
		
		protected String ean;
		protected String encodedEan;
		
		public ReviewAdapter(String ean) {
			super();
			
			// create footerview used while fetching reviews
			footerView = inflater.inflate(R.layout.item_progress, null, false);
			((TextView)footerView.findViewById(android.R.id.text1)).setText(
					R.string.item_fetch);
			
			this.ean = ean;
			this.encodedEan = URLEncoder.encode(ean);
		}
		
		/**
		 * {@inheritDoc}
		 */
		public Object getItem(int position) {
			// Positions past the loaded reviews give null; getCount leaves the footer out, so
			// getView never sees one.
			return (position < results.size()) ? results.get(position) : null;
		}

		/**
		 * {@inheritDoc}
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean hasStableIds() {
			return true;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean isEnabled(int position) {
			// Review rows are for display only and cannot be clicked.
			return false;
		}

		
		/**
		 * {@inheritDoc}
		 */
		public int getCount() {
			// show rows from loaded reviews
			return results.size();
		}
		
		
		/**
		 * {@inheritDoc}
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// inflate view if needed for reclaim
			if (convertView == null)
				convertView = inflater.inflate(R.layout.item_review, parent, false);
			
			// load detail information for given item
			
			final JSONObject item = (JSONObject)getItem(position);
			
			final String title = item.optString("title", null);
			final String content = item.optString("content", null);
			final String source = item.optString("source", null);
			// A review without a score shows zero stars.
			final int score = item.optInt("score", 0);
			
			TextView text1;
			TextView text2;
			TextView titleView;
			RatingBar scoreBar;

			// check previously prepared
			if (convertView.getTag() == null) {
				titleView = (TextView) convertView.findViewById(android.R.id.title);
				text1 = (TextView)convertView.findViewById(android.R.id.text1);
				text2 = (TextView)convertView.findViewById(android.R.id.text2);
				scoreBar = (RatingBar) convertView.findViewById(android.R.id.progress);
				convertView.setTag(new View[] { titleView, text1, text2, scoreBar});
			} else {
				View[] list = (View[])convertView.getTag();
				titleView = (TextView)list[0];
				text1 = (TextView)list[1];
				text2 = (TextView)list[2];
				scoreBar = (RatingBar)list[3];
			}
			
			titleView.setText(title);
			// Carriage returns become spaces.
			text1.setText(content == null ? null : content.replace('\r', ' '));
			text2.setText(source);
			scoreBar.setRating(score);
						
			return convertView;
		}
		
		public void triggerPage() {
			// At most one fetch runs at a time, and none after the last page.
			if (finished) return;
			if (fetchRequested) return;
			
			// split this request off into background thread
			this.fetchRequested = true;
			(new Thread(new Runnable() {
				public void run() {
					
					boolean foundResults = false;
					List<JSONObject> page = new LinkedList<JSONObject>();
					try {
						// fetch next set of results from underlying service
						final int current = currentPage * PAGE_SIZE + 1;

						// short delay before each fetch
						Thread.sleep(2000);
						
						final String fetchurl = String.format(General.URL_REVIEWS,
								encodedEan, current, PAGE_SIZE);
							
						// run remote query, and load into list
						byte[] raw = General.fetchRaw(fetchurl);
						
						JSONArray list = new JSONArray(new String(raw));

						// extract results from array
						for (int i = 0; i < list.length(); i++) {
							JSONObject item = list.optJSONObject(i);
							
							page.add(item);
							foundResults = true;
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					Message.obtain(resultsUpdated, -1, page).sendToTarget();
					
					// Paging ends after an empty or failed page, or after the third page, so at
					// most 15 reviews load.
					if (!foundResults || currentPage == 2) {
						finished = true;
						resultsUpdated.sendEmptyMessage(REMOVE_FOOTER);
					}
					
					// notify list of new results, flagging the first fetch
					resultsUpdated.sendEmptyMessage((firstFetch) ? FORCE_TOP : -1);
					
					currentPage++;
					// Cleared only after the messages are posted, so onScroll can request the next
					// page.
					fetchRequested = false;
					firstFetch = false;
			}})).start();
		}
		
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
			// make sure we only trigger once per request
			if (this.fetchRequested) return;

			// when footer shows as last item, we know to trigger more data
			if (firstVisibleItem + visibleItemCount == totalItemCount) {
				this.triggerPage();
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
		
	}

}
