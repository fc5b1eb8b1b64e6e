package com.lordelio;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lordelio.util.ImageCache;
import com.lordelio.util.ListDatabase;
import com.lordelio.util.ShareHelper;
import com.lordelio.util.UserTask;

/**
 * Shows the items of one list, named by the Uri that started it. Rows can be crossed off by wiping
 * across them (CrossView) or from the long-press menu. Header rows come before the cursor rows, so
 * a list position is the cursor row plus getHeaderViewsCount().
 */
public class ListBrowseActivity extends ListActivity implements CrossView.OnCrossListener {
	protected Animation enlarge = null;
	protected Animation shrink = null;

	/**
	 * Runs on the thread that created the activity, so requery and notifyDataSetChanged reach the
	 * list there. It locks the same cursor object as the cross thread and the delete actions, so a
	 * requery never overlaps their reads or writes.
	 */
	public Handler resultsUpdated = new Handler() {
		public void handleMessage(Message msg) {
			// A write may finish after onStop has closed the cursor; the next onStart reads afresh
			if(adapter.cursor == null) return;
			// Requery the cursor and refresh the list
			synchronized (adapter.cursor) {
				adapter.cursor.requery();
			}
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Fetches a row thumbnail away from the UI thread. The params are, in order: list position
	 * (header included), image url, and cache key (ean, or title when ean is null).
	 */
	private class ThumbTask extends UserTask<Object, Void, Object[]> {
		@Override
		public Object[] doInBackground(Object...params) {
			// Pull out input parameters
			Integer position = (Integer)params[0];
			String url = (String)params[1];
			String ean = (String)params[2];

			// Try fetching and setting
			Bitmap bitmap = ImageCache.fetchBitmap(ListBrowseActivity.this, url, ean);

			// Return tuple of row and bitmap
			return new Object[]{ position, bitmap };
		}

		/**
		 * Drops the bitmap if the row has scrolled away. Recycled views may by now show another
		 * item.
		 */
		@Override
		public void end(Object[] result) {
			ListView list = getListView();

			if(list == null) return;

			int position = (Integer)result[0];
			Bitmap bitmap = (Bitmap)result[1];

			// Only positions between the first and last visible ones have a child view. getChildAt
			// takes an index relative to the first visible row. With the first visible at 3 and
			// position 5, the child is 2.
			if(position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) return;

			int visible = position - list.getFirstVisiblePosition();
			View view = list.getChildAt(visible);

			// The help header is not a ProductView and gets no thumbnail.
			if(!(view instanceof ProductView)) return;

			ProductView product = (ProductView)view;

			// Show the loaded bitmap and resize the row
			if(bitmap != null) {
				product.image.setVisibility(View.VISIBLE);
				product.image.setImageBitmap(bitmap);
				product.triggerSize(false);
			}

		}
	}

	protected Uri uri = null;
	protected ListDatabase listdb = null;
	protected int listid = -1;
	protected String listname = null;
	protected LayoutInflater inflater = null;
	protected ListCursorAdapter adapter = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gen_list);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Load animations
		enlarge = AnimationUtils.loadAnimation(this, R.anim.product_enlarge);
		shrink = AnimationUtils.loadAnimation(this, R.anim.product_shrink);

		// Load Uri and list specifics
		uri = this.getIntent().getData();
		listid = Integer.parseInt(uri.getLastPathSegment());
		listname = uri.getFragment();

		registerForContextMenu(this.getListView());

		// Change the default empty message
		((TextView)this.findViewById(android.R.id.empty)).setText("No items found\nin this list.");

		// Allow crossing items off this list
		CrossView crossview = (CrossView)this.findViewById(R.id.crossview);
		crossview.enabled = true;
		crossview.addOnCrossListener(this);

		// Watch the list for clicks, and open the touched item
		this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// This position counts the header. Cursor rows start after it.
				Cursor cursor = (Cursor)adapter.getItemAtPosition(position);
				String json = cursor.getString(cursor.getColumnIndexOrThrow(ListDatabase.FIELD_ITEM_JSON));
				
				// Load the targeted item into the product display screen
				Intent intent = new Intent(ListBrowseActivity.this, ProductActivity.class);
				intent.putExtra(Intent.EXTRA_TEXT, json);
				ListBrowseActivity.this.startActivity(intent);
			}
		});

		// Inflate the help and append it to the list view
		View help = inflater.inflate(R.layout.item_help, null, false);
		((TextView)help.findViewById(android.R.id.text1)).setText("Wipe across an item to cross it off this list.");
		// Added here, before onStart sets the adapter, because older platform versions allow
		// headers only before setAdapter. Passing false makes the header unselectable, so it never
		// reaches the click listener.
		this.getListView().addHeaderView(help, null, false);



	}

	@Override
	public void onStart() {
		super.onStart();

		// Create database helper and pull a cursor
		listdb = new ListDatabase(this);
		// The database and cursor are opened on every start and closed in onStop. A fresh adapter
		// is built each time around the new cursor.
		Cursor cursor = listdb.listCursor(listid);

		// Create the adapter to create and bind to list rows
		// Do this only after cursors successfully loaded from database
		adapter = new ListCursorAdapter(this, cursor);
		this.setListAdapter(adapter);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Ensure that all resources are closed while off-screen
		if(adapter.cursor != null) {
			adapter.cursor.close();
			adapter.cursor = null;
		}

		if(listdb != null) {
			listdb.close();
			listdb = null;
		}

	}

	/**
	 * position is a list position, header included. The database write runs on its own thread,
	 * while the row's crossing is drawn at once below, so the wipe shows without waiting for the
	 * update.
	 */
	public void onCross(final int position, final boolean crossed) {
		// Check to make sure we're on an item row: header rows come first
		// There might have been a data change since this touch started
		final int headers = this.getListView().getHeaderViewsCount();
		if(position < headers || position - headers >= adapter.getCount()) return;

		// Load its cursor and pull ID here, on the UI thread, the only one that moves the shared cursor
		final int id = ((Cursor)adapter.getItem(position - headers)).getInt(adapter.COL_ID);

		// Execute database changes inside of thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Lock cursor against other changes
				synchronized (adapter.cursor) {
					// And update the database field if needed
					SQLiteDatabase db = listdb.getWritableDatabase();
					ContentValues values = new ContentValues();
					// Stored as 1 or 0. getView treats only 1 as crossed.
					values.put(ListDatabase.FIELD_ITEM_CROSSED, crossed ? 1 : 0);
					db.update(ListDatabase.TABLE_ITEMS, values, "_id = ?", new String[] { Integer.toString(id) });
				}
				// And ask to requery the cursor on the UI thread
				resultsUpdated.sendEmptyMessage(-1);

			}
		}).start();

		// Ask the view to be updated and change crossing immediately
		ListView list = this.getListView();
		int visible = position - list.getFirstVisiblePosition();
		ProductView view = (ProductView)list.getChildAt(visible);
		view.setCrossed(crossed);
		view.invalidate();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Cast as list info, and manually combine target position
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		ListView list = this.getListView();
		// info.position counts the header. Subtracting the first visible position gives the child
		// index.
		View view = list.getChildAt(info.position - list.getFirstVisiblePosition());

		if(view instanceof ProductView) {
			final int position = info.position;
			// Taken from the view, so the menu action flips whatever state the row currently
			// shows.
			final boolean crossed = ((ProductView)view).crossed;

			Cursor cursor = (Cursor)adapter.getItem(position - list.getHeaderViewsCount());
			// Title and id are read now, while getItem has the cursor on this row. The menu
			// actions run later, when the cursor may have moved.
			final String title = cursor.getString(adapter.COL_TITLE);
			final int itemid = cursor.getInt(adapter.COL_ID);

			menu.setHeaderTitle(title);

			MenuItem cross = menu.add(R.string.list_menu_cross);
			cross.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					ListBrowseActivity.this.onCross(position, !crossed);
					return true;
				}
			});
			
			// Will only delete the single item
			MenuItem delete = menu.add(R.string.list_menu_delete);
			delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					String dialogTitle = ListBrowseActivity.this.getResources().getString(R.string.list_dialog_remove, title);
					new AlertDialog.Builder(ListBrowseActivity.this).setTitle(dialogTitle).setPositiveButton(R.string.list_dialog_remove_pos, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								synchronized (adapter.cursor) {
									// Execute deletion
									listdb.deleteItem(itemid, listid);
								}
							} catch(Exception e) {
								e.printStackTrace();
							}

							// Refresh the list
							resultsUpdated.sendEmptyMessage(-1);

						}
					}).setNegativeButton(R.string.list_dialog_remove_neg, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create().show();

					return true;
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuItem share = menu.add(R.string.list_menu_share);
		share.setIcon(android.R.drawable.ic_menu_send);
		share.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				synchronized (adapter.cursor) {
					ShareHelper.sendList(ListBrowseActivity.this, listname, adapter.cursor);
				}
				return true;
			}
		});

		MenuItem delete = menu.add("Delete crossed");
		delete.setIcon(android.R.drawable.ic_menu_delete);
		delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				try {
					// Counted before the dialog opens so the title can state it, as in "delete the
					// 3 crossed-off items".
					int crossed = listdb.crossedCount(listid);
					new AlertDialog.Builder(ListBrowseActivity.this).setTitle(String.format("Do you really want to delete the %d crossed-off items from this list?", crossed)).setPositiveButton("Yes, delete", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								synchronized (adapter.cursor) {
									// Execute deletion
									listdb.deleteCrossed(listid);
								}
							} catch(Exception e) {
								e.printStackTrace();
							}

							// Refresh the list
							resultsUpdated.sendEmptyMessage(-1);

						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create().show();

				} catch(Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		});

		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);

		return true;
	}

	/**
	 * Adapter over a single cursor. getItem moves that cursor and returns it rather than a copy of
	 * the row, so callers must read what they need before the next getItem.
	 */
	public class ListCursorAdapter extends BaseAdapter {
		protected boolean firstFetch = true;
		protected boolean fetchRequested = false;
		
		protected Context context;
		protected LayoutInflater inflater;
		protected Cursor cursor;
		
		public final int COL_ID;
		public final int COL_EAN;
		public final int COL_TITLE;
		public final int COL_CAPTION;
		public final int COL_IMAGE;
		public final int COL_CROSSED;
		public final int COL_JSON;

		public ListCursorAdapter(Context context, Cursor cursor) {
			this.context = context;
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.cursor = cursor;
			
			// Prepare columns from cursor
			COL_ID = cursor.getColumnIndexOrThrow("_id");
			COL_EAN = cursor.getColumnIndexOrThrow(ListDatabase.FIELD_ITEM_EAN);
			COL_TITLE = cursor.getColumnIndexOrThrow(ListDatabase.FIELD_ITEM_TITLE);
			COL_CAPTION = cursor.getColumnIndexOrThrow(ListDatabase.FIELD_ITEM_CAPTION);
			COL_IMAGE = cursor.getColumnIndexOrThrow(ListDatabase.FIELD_ITEM_IMAGE);
			COL_CROSSED = cursor.getColumnIndexOrThrow(ListDatabase.FIELD_ITEM_CROSSED);
			COL_JSON = cursor.getColumnIndexOrThrow(ListDatabase.FIELD_ITEM_JSON);

		}
		
		/** {@inheritDoc} */
		@Override
		public Object getItem(int position) {
			// Past the last row gives null instead of a cursor.
			if(position >= cursor.getCount()) return null;
			else {
				this.cursor.moveToPosition(position);
				return cursor;
			}
		}
		
		/* (non-Javadoc)
		 * @see android.widget.Adapter#hasStableIds()
		 */
		@Override
		public boolean hasStableIds() {
			return true;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			// A null cursor, as left by onStop, shows as an empty list.
			return (cursor == null) ? 0 : cursor.getCount();
		}


		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// If convertView doesn't exist, inflate to new view
			if(convertView == null) {
				View child = inflater.inflate(R.layout.item_product, parent, false);
				convertView = new ProductView(context, child, enlarge, shrink, false);
			}
			
			// Cast as product view
			ProductView view = (ProductView)convertView;
			
			// Load and fill values
			this.getItem(position);
			final String title = cursor.getString(COL_TITLE);
			final String caption = cursor.getString(COL_CAPTION);
			final String url = cursor.getString(COL_IMAGE);
			final String ean = cursor.getString(COL_EAN);

			// Process if crossed or not
			boolean crossed = cursor.getInt(COL_CROSSED) == 1;

			// Fill the rest of the view
			view.title.setText(title);
			view.setCrossed(crossed);

			// Handle caption when available
			if(caption.length() > 0) {
				view.caption.setText(caption);
				view.caption.setVisibility(View.VISIBLE);
			} else {
				view.caption.setVisibility(View.GONE);
			}

			// Hide the image until a thumbnail has been fetched
			view.image.clearAnimation();
			view.image.setVisibility(View.GONE);

			// Urls of two characters or fewer are treated as having no image.
			if(url != null && url.length() > 2) {
				// The header count is added so end() can compare with visible list positions. With
				// one header, cursor row 4 becomes list position 5.
				new ThumbTask().execute(ListBrowseActivity.this.getListView().getHeaderViewsCount() + position, url, (ean != null) ? ean : title);
			}

			// Return the built view

			return convertView;
		}
		
	}
}
