package com.lordelio;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lordelio.util.General;
import com.lordelio.util.ListDatabase;
import com.lordelio.util.ShareHelper;

/**
 * Shows every list with its item count and last change. Picking one opens it. When started with
 * ACTION_CREATE_SHORTCUT, it hands back a shortcut to the chosen list and finishes instead.
 */
public class ListsActivity extends ListActivity {
	protected Cursor cursor;
	protected ListDatabase listdb;
	protected int COL_LISTID;
	protected int COL_LISTNAME;
	protected int COL_ITEMCOUNT;
	protected int COL_MODIFIED;
	protected ListView list;
	
	/**
	 * Requeries the shared cursor, then rebinds the visible rows. The dialogs post here after each
	 * database change.
	 */
	protected Handler refresh = new Handler() {
		public void handleMessage(Message msg) {
			ListsActivity.this.cursor.requery();
			ListsActivity.this.list.invalidateViews();
		}
	};

	
	/**
	 * If we are starting as a shortcut, then we'll need to hand back a shortcut 
	 * and finish, instead of actually being added to the menu. 
	 */
	protected boolean shortcut = false;
	
	protected LayoutInflater inflater = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Change title bar to match current activity
		setTitle("Lists");
		
		setContentView(R.layout.gen_list);
		
		// Check if we are intending to create a shortcut
		String action = this.getIntent().getAction();
		shortcut = Intent.ACTION_CREATE_SHORTCUT.equals(action);
		
		// Prepare a layout inflater for later
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Start watching the activity for clicks
		list = this.getListView();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Id and name come from the title view, where ListBinder stored the id as a tag.
				// No cursor access is needed.
				TextView title = (TextView)view.findViewById(android.R.id.text1);
				int listid = ((Integer)title.getTag()).intValue();
				String listname = title.getText().toString();
				Uri uri = Uri.parse(String.format("lordelio://lists/%s#%s", listid, listname));
				
				// Depending on if we're in a shortcut sequence
				Intent contents = new Intent(Intent.ACTION_VIEW, uri);
				// If the list screen is already in the task, the activities above it are cleared
				// instead of another being stacked.
				contents.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				if(shortcut) {
					// We're selecting this app to create a shortcut, then return
					// them to the shortcut creator with an extra to show that
					// the shortcut was created properly.
					
					// Create any needed icons
					Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(ListsActivity.this, R.drawable.icon);
					
					// Create the shortcut and pass back through results to shortcut creator
					Intent intent = new Intent();
					// The launcher builds the shortcut from these three extras. The name is the
					// list name shown in the row.
					intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, contents);
					intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, listname);
					intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
					
					// Now return and finish this shortcut creator
					ListsActivity.this.setResult(RESULT_OK, intent);
					ListsActivity.this.finish();
					
					
				} else {
					// Otherwise, we're just launching the sub-activity
					ListsActivity.this.startActivity(contents);
				}

			}
		});
		
		View help = inflater.inflate(R.layout.item_help, null, false);
		((TextView)help.findViewById(android.R.id.text1)).setText("Pick a list to browse, or tap menu to create new lists.");
		// Added before onStart sets the adapter. It is unselectable, so clicks never reach it.
		list.addHeaderView(help, null, false);
		
		// Allow context menus to modify and delete lists as long press option
		registerForContextMenu(list);
		
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// Create database helper, pull list cursor
		listdb = new ListDatabase(this);
		// Reopened on each start, and the column indexes below are resolved again for this cursor.
		this.cursor = listdb.listsCursor();
		
		// Pull column indexes
		COL_LISTID = cursor.getColumnIndexOrThrow("_id");
		COL_LISTNAME = cursor.getColumnIndexOrThrow(ListDatabase.FIELD_LIST_TITLE);
		COL_ITEMCOUNT = cursor.getColumnIndexOrThrow(ListDatabase.FIELD_LIST_ITEMCOUNT);
		COL_MODIFIED = cursor.getColumnIndexOrThrow(ListDatabase.FIELD_LIST_MODIFIED);
		
		// Create a custom cursor adapter to show list rows
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.item_list, cursor, new String[] { ListDatabase.FIELD_LIST_TITLE, ListDatabase.FIELD_LIST_ITEMCOUNT }, new int[] { android.R.id.text1, android.R.id.text2 });
		adapter.setViewBinder(new ListBinder());
		this.setListAdapter(adapter);

	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// Close all database resources
		cursor.close();
		listdb.close();
		listdb = null;
	}
	
	/**
	 * Build a custom view, since we have multiple fields plus timestamp munging.
	 */
	public class ListBinder implements SimpleCursorAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			boolean handled = false;

			switch(view.getId()) {
			case android.R.id.text1:
				int listid = cursor.getInt(COL_LISTID);
				// This tag is how the click and context-menu handlers learn the list id.
				view.setTag(Integer.valueOf(listid));
				String listname = cursor.getString(COL_LISTNAME);
				
				((TextView)view).setText(listname);
				
				handled = true;
				break;
			case android.R.id.text2:
				Resources res = view.getResources();
				
				// Build string describing number of items and last update
				int itemcount = cursor.getInt(COL_ITEMCOUNT);
				long unixTime = cursor.getLong(COL_MODIFIED);
				String nice = General.formatTime(view.getResources(), unixTime);
				// The caption combines the item count with the last change time as formatted by
				// General.formatTime.
				String caption = res.getString(R.string.lists_list_caption, itemcount, nice);
				
				((TextView)view).setText(caption);
				handled = true;
				break;
			}

			return handled;
		}

		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Cast as list info and pull values from view
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// info.position counts the header. Subtracting the first visible position gives the child
		// index.
		View view = list.getChildAt(info.position - list.getFirstVisiblePosition());
		
		final Resources res = getResources();

		// Pull listname details from give view
		TextView title = (TextView)view.findViewById(android.R.id.text1);
		final int listid = ((Integer)title.getTag()).intValue();
		final String listname = title.getText().toString();
		
		// Save real list name and context as title
		menu.setHeaderTitle(listname);
		
		// Create actions for deleting, renaming, and sharing
		MenuItem delete = menu.add(R.string.lists_menu_delete);
		delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				String title = res.getString(R.string.lists_dialog_remove, listname);
				new AlertDialog.Builder(ListsActivity.this).setTitle(title).setPositiveButton(R.string.lists_dialog_remove_pos, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listdb.deleteList(listid);
						
						// Update the main list screen
						refresh.sendEmptyMessage(-1);

					}
				}).setNegativeButton(R.string.lists_dialog_remove_neg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();

				return true;
			}
		});
		
		MenuItem rename = menu.add(R.string.lists_menu_rename);
		rename.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Create a view to show in the dialog box
				final View view = inflater.inflate(R.layout.dia_text, null);
				final TextView title = (TextView)view.findViewById(android.R.id.text1);
				
				// Fill in current list name
				title.setText(listname);

				new AlertDialog.Builder(ListsActivity.this).setView(view).setPositiveButton(R.string.lists_dialog_rename_pos, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Pull new list name
						String newtitle = title.getText().toString();
						// An empty name leaves the list unchanged, and no refresh is posted.
						if(newtitle.length() > 0) {
							listdb.renameList(listid, newtitle);
							
							// Update the main list screen
							refresh.sendEmptyMessage(-1);
						}
					}
				}).setNegativeButton(R.string.lists_dialog_rename_neg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
				
				return true;
			}
		});
		
		MenuItem share = menu.add(R.string.lists_menu_share);
		share.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				ShareHelper.sendList(ListsActivity.this, listname, listdb.listCursor(listid));
				return true;
			}
		});

	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuItem create = menu.add(R.string.lists_menu_create);
		create.setIcon(android.R.drawable.ic_menu_add);
		create.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				LayoutInflater inflater = (LayoutInflater)ListsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View view = inflater.inflate(R.layout.dia_text, null);
				
				new AlertDialog.Builder(ListsActivity.this).setView(view).setPositiveButton(R.string.lists_dialog_create_pos, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Pull list name and use as title
						String name = ((TextView)view.findViewById(android.R.id.text1)).getText().toString();
						// An empty name creates nothing.
						if(name.length() > 0) {
							listdb.createList(name);
							
							// Update the main list screen
							refresh.sendEmptyMessage(-1);
						}
					}
				}).setNegativeButton(R.string.lists_dialog_create_neg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();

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
		
		// Do nothing for now
		return true;
	}



}
