/*
 * Home screen that first makes sure the user has accepted the agreement, then routes three buttons
 * to scanning, search and lists, and shows the running savings total. onCreate launches
 * WizardActivity for a result when the stored flag is unset, and onActivityResult either records
 * acceptance or closes the screen. A background thread fetches version JSON and posts it to
 * versionHandler, which runs on the main thread and may offer an upgrade dialog. The options menu
 * can clear search history, which also resets the savings total to zero.
 */
package com.lordelio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lordelio.util.General;
import com.lordelio.util.RecentProvider;

import org.json.JSONObject;

public class StartActivity extends Activity {
	public static final String TAG = StartActivity.class.toString();
	public static final String EULA = "eula";
	/**
	 * Assigned in onCreate before the wizard can return, so onActivityResult always finds it set
	 * when it writes the flag.
	 */
	protected SharedPreferences prefs = null;


	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, including the user backing out of the wizard, closes the home screen,
		// so the app stays unusable until the flag is stored; commit writes synchronously, so the
		// next launch sees it.
		if(resultCode == Activity.RESULT_OK) {
			Log.d(TAG, "yay they agreed");
			final SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean(EULA, true);
			edit.commit();
		} else {
			Log.d(TAG, "didnt agree");
			finish();
		}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_start);
		
		// The flag lives in its own private preferences file named like its key and reads false on
		// first launch, so the wizard always appears then.
		prefs = getSharedPreferences(EULA, Activity.MODE_PRIVATE);
		boolean agreed = prefs.getBoolean(EULA, false);
		if (!agreed) {
			// The buttons below are still wired while the wizard is in front, since onCreate
			// carries on after starting it.
			startActivityForResult( new Intent(this, WizardActivity.class), 1);
		}

		
		// switch between three main activities depending on button
		Button ibarcode = (Button) findViewById(R.id.action_barcode);
		ibarcode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					StartActivity.this.startActivity(new Intent(StartActivity.this, ScanActivity.class));
				}
		});
		Button isearch = (Button) findViewById(R.id.action_search);
		isearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands over to the platform search flow instead of starting an activity directly.
				StartActivity.this.onSearchRequested();
			}
		});
		Button ilists = (Button) findViewById(R.id.action_lists);
		ilists.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StartActivity.this.startActivity(new Intent(StartActivity.this, ListsActivity.class));
			}
		});
		
		
		// kick off check for new version, compare and display update dialog
		new Thread(new Runnable() {
			// Runs off the main thread because it does network I/O; a timeout, bad response or bad
			// JSON is only printed, and then no dialog appears.
			public void run() {
				try {
					byte[] raw = General.fetchRaw(General.URL_VERSION);
					final JSONObject jsonVersion = new JSONObject(new String(raw));
					// versionHandler was built on the main thread along with the activity, so
					// handleMessage runs there and may show dialogs; it looks only at obj, not at
					// the what value.
					versionHandler.sendMessage(Message.obtain(versionHandler, -1, jsonVersion));
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}).start();
	}

    public Handler versionHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		// The check may answer after the screen is gone, when no dialog can be shown on it.
    		if (msg.obj instanceof JSONObject && !isFinishing() && !isDestroyed()) {
    			final JSONObject json = (JSONObject) msg.obj;
    			double version = json.optDouble("version");
    			String features = json.optString("features");
    			// The server's target field follows the market scheme, so the ACTION_VIEW intent
    			// below opens that store entry.
    			final String target = "market://" + json.optString("target");
    			// A server version of 1.4 against VERSION 1.3 shows the dialog, while 1.3 or lower
    			// shows nothing.
    			if (!(version <= General.VERSION)) {
    				new AlertDialog.Builder(StartActivity.this)
    					.setTitle("New version")
    					.setMessage(features)
    					.setPositiveButton("Yes, upgrade", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(target));
								StartActivity.this.startActivity(intent);
							}})
						.setNegativeButton("Not right now", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {}})
    					.create().show();
    			}
			}
    	}
    };
    
    
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every onStart, so coming back from scanning, lists or the wizard shows the
		// current total.
		updateSaved();
	}
	
	protected void updateSaved() {
		TextView saved = (TextView) findViewById(android.R.id.text1);
		double dsaved = General.getSaved(this);
		// A total of zero or below shows the prompt instead, and 12.345 is shown as $12.35.
		if (dsaved > 0) {
			saved.setText(String.format("You've saved over $%.2f using LordeLio", dsaved));
		} else {
			saved.setText("Search for products to\nstart saving money");
		}
	}
	
	/**
	 * Create an options menu with entries for clearing history, settings
	 * and the about wizard.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuItem clear = menu.add("Clear history");
		clear.setIcon(android.R.drawable.ic_menu_delete);
		clear.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				new AlertDialog.Builder(StartActivity.this)
					.setTitle("Do you want to delete your full-text search history?")
					.setPositiveButton(R.string.list_dialog_remove_pos, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SearchRecentSuggestions suggestions = new SearchRecentSuggestions(StartActivity.this,
									RecentProvider.AUTHORITY, RecentProvider.MODE);
							suggestions.clearHistory();
							// Adding the negative of the current total, for example 12.5 plus
							// -12.5, leaves 0 stored, and updateSaved then shows the prompt text.
							General.incrementSaved(StartActivity.this, -General.getSaved(StartActivity.this));
							updateSaved();
						}
					})
					.setNegativeButton(R.string.list_dialog_remove_neg, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					})
					.create().show();
				// Returning true marks the click as handled so the item takes no further default
				// action.
				return true;
			}
		});

		MenuItem prefs = menu.add(R.string.scan_menu_settings);
		prefs.setIcon(android.R.drawable.ic_menu_preferences);
		prefs.setIntent(new Intent(this, PrefsActivity.class));
		
		MenuItem about = menu.add(R.string.scan_menu_about);
		about.setIcon(android.R.drawable.ic_menu_help);
		// Set through setIntent, the wizard starts without a result here, so onActivityResult is
		// not involved and the stored flag is left as it is.
		about.setIntent(new Intent(this, WizardActivity.class));
	
		return true;
	}
}
