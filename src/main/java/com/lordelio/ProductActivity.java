/*
 * Shows one product, passed as a JSON object in the intent's EXTRA_TEXT, as a header followed by
 * sectioned lists of local stores, nearby libraries and online stores. onCreate builds the header,
 * then starts a thumbnail task and two background threads that fetch sellers and libraries for the
 * product's ean near the current location. The threads never touch views: they post REMOVE_SECTION
 * or FOUND_RESULT messages to resultsUpdated, which updates the SeparatedListAdapter on the main
 * thread. localStores, set by the sellers thread, also decides whether the Map stores menu item is
 * enabled and what LocalMapActivity receives.
 */
package com.lordelio;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lordelio.util.General;
import com.lordelio.util.ImageCache;
import com.lordelio.util.ListDatabase;
import com.lordelio.util.LocationHelper;
import com.lordelio.util.SeparatedListAdapter;
import com.lordelio.util.UserTask;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductActivity extends ListActivity {

	public static final String TAG = ProductActivity.class.toString();
	
	/**
	 * Section titles double as keys, since a REMOVE_SECTION message carries one of them to name
	 * the section to drop.
	 */
	public static final String LOCAL = "Local stores";
	public static final String LIBS = "Nearby libraries";
	public static final String ONLINE = "Online stores";
	
	/**
	 * Message codes for resultsUpdated; any other code, such as the -1 the libraries thread sends,
	 * only refreshes the list.
	 */
	public static final int REMOVE_SECTION = 1;
	public static final int FOUND_RESULT = 2;
	
	protected LayoutInflater inflater = null;
	protected SeparatedListAdapter adapter = null;
	
	/**
	 * Written by the sellers thread and read by the options menu; it stays null until that thread
	 * runs, so Map stores starts disabled.
	 */
	protected JSONArray localStores = null;
	
	protected ResultAdapter local = new ResultAdapter();
	protected ResultAdapter libs = new ResultAdapter();
	protected ResultAdapter online = new ResultAdapter();
	
	/**
	 * Starts as an empty object so the optString lookups below return their defaults if the
	 * intent's text is missing or malformed.
	 */
	protected JSONObject json = new JSONObject();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gen_list);
		this.inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		try {
			// Read JSON object we've been given
			String raw = getIntent().getStringExtra(Intent.EXTRA_TEXT);
			this.json = new JSONObject(raw);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Update default text
		TextView empty = (TextView)this.findViewById(android.R.id.empty);
		empty.setText("Searching for\nproduct details...");
		
		// Build header section for product information
		View header = this.inflater.inflate(R.layout.item_product, null, false);
		ProductView holder = new ProductView(this, header, null, null, true);

		String title = this.json.optString("title", "");
		String caption = this.json.optString("caption", "");
		String url = this.json.optString("thumb", null);
		String ean = this.json.optString("ean", null);
		final boolean upcdb = this.json.optBoolean("upcdb", false);

		holder.title.setText(title);
		if(caption.length() > 0) {
			holder.caption.setText(caption);
			holder.caption.setVisibility(View.VISIBLE);
		} else {
			holder.caption.setVisibility(View.GONE);
		}
		
		// Without an ean, the title becomes the key passed to ImageCache.fetchBitmap; the image
		// stays hidden unless the task loads a bitmap.
		if(ean == null) ean = title;
		holder.image.clearAnimation();
		holder.image.setVisibility(View.GONE);
		if(url != null) {
			new ThumbTask().execute(holder, url, ean);
		}
		
		View help = this.inflater.inflate(R.layout.item_help, null, false);
		TextView help_text = (TextView)help.findViewById(android.R.id.text1);
		help_text.setText("Tap menu to find reviews, map local stores, or save to a list.");
		
		ListView lv = this.getListView();
		// Header and footer are added before setListAdapter and marked unselectable, so taps on
		// them do nothing.
		lv.addHeaderView(holder, null, false);
		lv.addFooterView(help, null, false);
		
		// Prepare list adapter
		this.adapter = new SeparatedListAdapter(this);
		// Each ResultAdapter shows a progress row until its results arrive; FailAdapter is handed
		// to the separated adapter as its failsafe, under the heading Item offers.
		this.adapter.setFailsafe("Item offers", new FailAdapter());
		this.adapter.addSection(LOCAL, this.local);
		this.adapter.addSection(LIBS, this.libs);
		this.adapter.addSection(ONLINE, this.online);
		setListAdapter(adapter);
		
		// Define behavior of list
		this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// getItemAtPosition accounts for the header; progress rows and the fail row yield
				// null and are ignored here.
				Object obj = adapter.getItemAtPosition(position);
				if(obj instanceof JSONObject) {
					JSONObject json = (JSONObject)obj;
					JSONArray locations = json.optJSONArray("locations");

					// Decide how to follow through based on data
					if(locations != null && locations.length() > 0) {
						// Fire off seller activity
						Intent intent = new Intent(ProductActivity.this, SellerActivity.class);
						intent.putExtra(Intent.EXTRA_TEXT, json.toString());
						ProductActivity.this.startActivity(intent);
					} else {
						// Send an intent to browse straight to this store
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(json.optString("url")));
						ProductActivity.this.startActivity(intent);
					}
				}
			}
		});
		
		// Find our current location
		final LocationHelper helper = General.getLocation(this);
		
		// Fire off sellers task
		new Thread(new Runnable() {
			public void run() {
				JSONObject json = null;
				
				// Check for upcdb items
				if(!upcdb) {
					try {
						// Locale.US keeps the decimal point as '.' when latitude, longitude and
						// radius are formatted into the URL, whatever the device locale.
						String fetch = String.format(Locale.US, General.URL_SELLERS,
								URLEncoder.encode(ProductActivity.this.json.optString("ean"), "UTF-8"),
								helper.getLat(), helper.getLon(), helper.getRadius());
						byte[] raw = General.fetchRaw(fetch);
						json = new JSONObject(new String(raw));
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				
				if(json == null) json = new JSONObject();
				
				// Grab local results
				ProductActivity.this.localStores = json.optJSONArray("local");
				if(ProductActivity.this.localStores == null || ProductActivity.this.localStores.length() == 0) {
					// Views are changed only on the main thread, so the outcome is handed to
					// resultsUpdated as a message.
					Message.obtain(resultsUpdated, REMOVE_SECTION, LOCAL).sendToTarget();
				} else {
					Message.obtain(resultsUpdated, FOUND_RESULT, new Object[]{ local, localStores }).sendToTarget();
				}
				
				JSONArray onlineStores = json.optJSONArray("online");
				if(onlineStores == null || onlineStores.length() == 0) {
					Message.obtain(resultsUpdated, REMOVE_SECTION, ONLINE).sendToTarget();
				} else {
					Message.obtain(resultsUpdated, FOUND_RESULT, new Object[]{ online, onlineStores }).sendToTarget();
				}
				
				// Record the price spread across all sellers as savings
				double minprice = Double.MAX_VALUE, maxprice = Double.MIN_VALUE;
				if(localStores != null) {
					for(int i=0; i < localStores.length(); i++) {
						JSONObject store = localStores.optJSONObject(i);
						if(store == null) continue;
						double price = store.optDouble("price");
						if(Double.isNaN(price)) continue;
						minprice = Math.min(minprice, price);
						maxprice = Math.max(maxprice, price);
					}
				}
				
				if(onlineStores != null) {
					for(int i=0; i < onlineStores.length(); i++) {
						JSONObject store = onlineStores.optJSONObject(i);
						if(store == null) continue;
						double price = store.optDouble("price");
						if(Double.isNaN(price)) continue;
						minprice = Math.min(minprice, price);
						maxprice = Math.max(maxprice, price);
					}
				}
				
				// With one priced offer the difference is 0, and with none it is far below zero,
				// so nothing is recorded in either case.
				double savings = maxprice - minprice;
				if(savings > 0) General.incrementSaved(ProductActivity.this, savings);
			}
		}).start();
		
		new Thread(new Runnable() {
			public void run() {
				JSONArray json = null;
				
				// Check for upcdb items
				if(!upcdb) {
					try {
						String fetch = String.format(Locale.US, General.URL_LIBRARIES,
								URLEncoder.encode(ProductActivity.this.json.optString("ean"), "UTF-8"),
								helper.getLat(), helper.getLon(), helper.getRadius());
						byte[] raw = General.fetchRaw(fetch);
						json = new JSONArray(new String(raw));
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				
				// A failed fetch, a upcdb product and an empty array all remove the libraries
				// section.
				if(json == null || json.length() == 0) {
					Message.obtain(resultsUpdated, REMOVE_SECTION, LIBS).sendToTarget();
				} else {
					Message.obtain(resultsUpdated, FOUND_RESULT, new Object[]{ libs, json }).sendToTarget();
				}

				// Force a final refresh of the list
				resultsUpdated.sendEmptyMessage(-1);
			}
		}).start();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuItem reviews = menu.add("Reviews");
		reviews.setIcon(android.R.drawable.ic_menu_crop);
		reviews.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				// Fire off activity to find all reviews
				Intent intent = new Intent(ProductActivity.this, ReviewActivity.class);
				intent.putExtra(Intent.EXTRA_TITLE, json.optString("ean"));
				ProductActivity.this.startActivity(intent);
				return true;
			}
		});
		
		MenuItem map = menu.add("Map stores");
		map.setIcon(android.R.drawable.ic_menu_mapmode);
		// Enabled only once localStores has entries; invalidateOptionsMenu in resultsUpdated
		// reruns this method after local results arrive.
		map.setEnabled(this.localStores != null && this.localStores.length() > 0);
		map.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				Intent intent = new Intent(ProductActivity.this, LocalMapActivity.class);
				// The whole local store array is passed as text, and LocalMapActivity parses it
				// back into a JSONArray.
				intent.putExtra(Intent.EXTRA_TEXT, localStores.toString());
				ProductActivity.this.startActivity(intent);
				return true;
			}
		});
		
		MenuItem addlist = menu.add("Add to list");
		addlist.setIcon(android.R.drawable.ic_menu_add);
		addlist.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				// Fire off menu to choose list
				final ListDatabase listdb = new ListDatabase(ProductActivity.this);
				// The cursor and the database are closed on every way out of the dialog: a pick,
				// the negative button, or cancel.
				final Cursor c = listdb.listsCursor();
				
				SimpleCursorAdapter adapter = new SimpleCursorAdapter(
						ProductActivity.this, android.R.layout.simple_list_item_1, c, 
						new String[] { ListDatabase.FIELD_LIST_TITLE }, 
						new int[] { android.R.id.text1 });
				
				new AlertDialog.Builder(ProductActivity.this)
					.setTitle(R.string.product_menu_addlist)
					.setAdapter(adapter, new DialogInterface.OnClickListener() {
				
						public void onClick(DialogInterface dialog, int which) {
							try {
								// which is the index of the tapped row, so moving the cursor there
								// yields that list's title and _id.
								c.moveToPosition(which);
								String listtitle = c.getString(c.getColumnIndexOrThrow(ListDatabase.FIELD_LIST_TITLE));
								int listid = c.getInt(c.getColumnIndexOrThrow("_id"));
								// The whole product object is stored in the chosen list.
								listdb.insertItem(json, listid, null);
								
								// Pop up a tiny toast to confirm action
								String message = ProductActivity.this.getResources().getString(R.string.product_toast_addlist, json.optString("title"), listtitle);
								Toast.makeText(ProductActivity.this, message, Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
								e.printStackTrace();
							}
							c.close();
							listdb.close();
						}
						
					})
					.setNegativeButton(R.string.product_dialog_addlist_neg, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							c.close();
							listdb.close();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							c.close();
							listdb.close();
						}
					})
					.create().show();
					
				return true;
			}
		});
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}
	
	/**
	 * Created with the activity on the main thread, so messages sent from the worker threads are
	 * handled there; nothing happens while adapter is still null.
	 */
	public Handler resultsUpdated = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(adapter != null) {
				switch(msg.what) {
				case REMOVE_SECTION:
					String section = (String)msg.obj;
					adapter.removeSection(section);
					break;
				case FOUND_RESULT:
					Object[] packed = (Object[])msg.obj;
					ResultAdapter subadapt = (ResultAdapter)packed[0];
					JSONArray results = (JSONArray)packed[1];
					subadapt.foundResults(results);
					// Only local results change the Map stores item, so only they trigger a menu
					// rebuild.
					if(subadapt == local) invalidateOptionsMenu();
					
					break;
				}
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Backs one seller section: a single progress row while waiting, then one row per offer in the
	 * order General.PriceSort returns. foundResults is what switches it from the progress row to
	 * the offer rows.
	 */
	protected class ResultAdapter extends BaseAdapter {
		
		public static final int PROGRESS = 0;
		public static final int ITEM = 1;
		
		protected boolean waiting = true;
		protected JSONObject[] objects = null;
		
		public void foundResults(JSONArray results) {
			this.objects = General.PriceSort.sort(results);
			this.waiting = false;
		}
		
		@Override
		public int getCount() {
			// While waiting, the one row is the placeholder; afterwards objects must be non-null,
			// which foundResults ensures.
			return (this.waiting) ? 1 : this.objects.length;
		}

		@Override
		public Object getItem(int position) {
			return (this.waiting) ? null : this.objects[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			// Two view types keep progress rows and seller rows from being recycled into each
			// other.
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			return (this.waiting) ? PROGRESS : ITEM;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			switch(getItemViewType(position)) {
			case PROGRESS:
				if(convertView == null)
					convertView = inflater.inflate(R.layout.item_progress, null, false);
				TextView progress = (TextView)convertView.findViewById(android.R.id.text1);
				progress.setText("Searching for details...");
				break;

			case ITEM:
				if(convertView == null) {
					convertView = inflater.inflate(R.layout.item_seller, null, false);
				}
				
				// Pull values for this offer
				JSONObject json = (JSONObject)getItem(position);
				String title = json.optString("name", null);
				String item_price = json.optString("price", null);
				JSONArray item_locations = json.optJSONArray("locations");
				
				TextView t1, t2, t3;
				// The three TextViews are cached in the row's tag on first use, so recycled rows
				// skip findViewById.
				if(convertView.getTag() == null) {
					t1 = (TextView)convertView.findViewById(android.R.id.text1);
					t2 = (TextView)convertView.findViewById(android.R.id.text2);
					t3 = (TextView)convertView.findViewById(android.R.id.hint);
					convertView.setTag(new TextView[] { t1, t2, t3 });
				} else {
					TextView[] texts = (TextView[])convertView.getTag();
					t1 = texts[0];
					t2 = texts[1];
					t3 = texts[2];
				}
				
				t1.setText(title);
				
				// Visibility and padding are set on every pass, since a recycled row may come from
				// an offer with or without a price or caption.
				if(item_price == null) {
					t3.setVisibility(View.GONE);
					t1.setPadding(t1.getPaddingLeft(), t1.getPaddingTop(), 10, 0);
					t2.setPadding(t2.getPaddingLeft(), 0, 10, 0);
				} else {
					t3.setText(General.formatPrice(item_price));
					t3.setVisibility(View.VISIBLE);
					// The wider right padding keeps the title and caption clear of the price shown
					// in t3.
					t1.setPadding(t1.getPaddingLeft(), t1.getPaddingTop(), 100, 0);
					t2.setPadding(t2.getPaddingLeft(), 0, 100, 0);
				}
				
				String caption = null;
				if(item_locations != null && item_locations.length() > 0) {
					// The nearest location is the first one after DistanceSort, and its distance
					// is formatted into the sellers_nearest string.
					JSONObject closest = General.DistanceSort.sort(ProductActivity.this, item_locations)[0];
					String distance = General.formatDistance(ProductActivity.this, closest);
					caption = getResources().getString(R.string.sellers_nearest, distance);
				}
				
				if(caption == null) {
					t2.setVisibility(View.GONE);
					// With no caption row, the title takes top padding 3 in place of 0.
					t1.setPadding(t1.getPaddingLeft(), 3, t1.getPaddingRight(), 0);
				} else {
					t2.setText(caption);
					t2.setVisibility(View.VISIBLE);
					t1.setPadding(t1.getPaddingLeft(), 0, t1.getPaddingRight(), 0);
				}
				break;
			}
			
			return convertView;
		}
		
	}

	/**
	 * A single fixed message row; it inflates a fresh view on each call and ignores convertView.
	 */
	protected class FailAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = inflater.inflate(R.layout.item_help, null, false);
			TextView text1 = (TextView)convertView.findViewById(android.R.id.text1);
			text1.setText("We couldn't find any merchants selling this specific product.");
			return convertView;
		}
		
	}
		
	private class ThumbTask extends UserTask<Object, Void, Object[]> {
		/**
		 * params must be the ProductView, the thumbnail url and the cache key, in that order; the
		 * view is returned with the bitmap so end knows where to place it.
		 */
		public Object[] doInBackground(Object... params) {
			ProductView target = (ProductView)params[0];
			String url = (String)params[1];
			String ean = (String)params[2];
			Bitmap bitmap = ImageCache.fetchBitmap(ProductActivity.this, url, ean);
			return new Object[] { target, bitmap };
		}
		
		public void end(Object[] results) {
			ProductView target = (ProductView)results[0];
			Bitmap bitmap = (Bitmap)results[1];
			// A null bitmap leaves the image hidden, as onCreate set it.
			if(bitmap != null) {
				// Found some information
				target.image.setVisibility(View.VISIBLE);
				target.image.setImageBitmap(bitmap);
				target.triggerSize(false);
			}
		}
	}
	

}
