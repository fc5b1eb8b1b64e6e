/*
 * Runs a camera barcode scanner and looks up each newly decoded barcode over the network. The
 * result is shown in ProductActivity, added to a chosen list in build mode, or, when the lookup is
 * empty or fails, turned into an offer to contribute a description. The camera opens in
 * surfaceCreated, which onResume also calls for a surface that survived a pause. It closes in
 * onPause after the capture handler stops, and that handler reports decodes back through
 * handleDecode. Background threads show toasts and the contribute dialog only by posting to
 * toastHandler and contributeHandler. Build mode state is set by doBuildMode, cleared by
 * doScanMode and carried across recreation in the instance state bundle.
 */
package com.lordelio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.barcodes.BarcodesCaptureActivity;
import com.android.barcodes.BarcodesCaptureActivityHandler;
import com.android.barcodes.CameraManager;
import com.android.barcodes.ViewfinderView;
import com.lordelio.util.General;
import com.lordelio.util.ListDatabase;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * This activity opens the camera and scans barcodes. It draws a viewfinder to
 * help the user place the barcode correctly, then looks up the scanned product
 * and either shows it or, in "build mode", adds it to the selected list.
 */
public final class ScanActivity extends Activity implements
		SurfaceHolder.Callback, BarcodesCaptureActivity {

	/**
	 * Null whenever the camera is closed: surfaceCreated builds it and onPause drops it, and the
	 * delayed restart in handleDecode checks for null before posting to it.
	 */
	protected BarcodesCaptureActivityHandler mHandler;
	private ViewfinderView mViewfinderView;
	private boolean mScanIntent;
	/**
	 * Passed unchanged to every capture handler built in surfaceCreated.
	 */
	private String mDecodeMode;
	/**
	 * Text of the last decoded barcode; a decode equal to it only restarts the preview, so holding
	 * the camera over one barcode triggers a single lookup. It is cleared on resume and on every
	 * mode change so the same barcode can be looked up again.
	 */
	private String mLastResult;
	/**
	 * The live preview surface, or null once surfaceDestroyed has run; onResume reopens the camera
	 * only when this is set.
	 */
	private SurfaceHolder mSurfaceHolder;

	public MenuItem build;
	public MenuItem scan;
	/**
	 * When true, successful lookups are inserted into list listid instead of opening the product
	 * screen; it also decides which of the two menu items is visible.
	 */
	protected boolean buildListMode = false;
	protected Vibrator vibrator;
	protected boolean vibrate = true;
	protected TextView help = null;
	protected LayoutInflater inflater = null;
	/**
	 * Built on the UI thread, so worker threads post a message whose obj is the toast text and the
	 * toast is shown on the UI thread; the what value -1 is never examined.
	 */
	public Handler toastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(ScanActivity.this, (String) msg.obj, Toast.LENGTH_LONG)
					.show();
		}
	};
	/**
	 * This handler gets messages asking to contribute the barcode+description.  The barcode
	 * is stored in the message obj.  We show a dialog box asking for the description to contribute.
	 */
	public Handler contributeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			/* Prepare the escaped barcode for contribution */
			final String scanned = URLEncoder.encode((String) msg.obj);
			
			/* Inflate the dialog view that asks for the description */
			final View view = inflater.inflate(R.layout.dia_contribute, null, false);

			// The barcode is URL-encoded above and the description on click, so both can be
			// substituted into General.URL_CONTRIBUTE.
			new AlertDialog.Builder(ScanActivity.this).setView(view).setPositiveButton(
					"Share details", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							/* Browse into inserted view for description */
							final TextView text = (TextView) view.findViewById(android.R.id.text1);
							// The field is read only when the positive button is pressed, so the
							// text typed at that moment is what gets sent.
							final String descrip = URLEncoder.encode(text.getText().toString());
							
							/* The contribution is sent off the UI thread, and thanked only once it has gone */
							new Thread(new Runnable() {
								public void run() {
									try {
										final String fetchurl = String.format(General.URL_CONTRIBUTE, scanned, descrip);
										// Any failure of the fetch lands in the catch, so exactly
										// one of the two toasts is posted per contribution.
										General.fetchRaw(fetchurl);
										
										/* Display a thanks to share notification */
										Message.obtain(toastHandler, -1, "Thanks for sharing your item description").sendToTarget();
									} catch (Exception e) {
										e.printStackTrace();
										Message.obtain(toastHandler, -1, "Couldn't share your item description, please try again later").sendToTarget();
									}
								}
							}).start();
						}
					}).setNegativeButton("Not right now",
					new DialogInterface.OnClickListener() {
						// Dismissing sends nothing.
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create().show();
		}
	};
	

	/* Information about the list we are adding to */
	protected ListDatabase listdb = null;
	protected String listname = null;
	/**
	 * -1 means no list has been chosen; the value is only used while buildListMode is true.
	 */
	protected int listid = -1;
	/**
	 * Keys used by onSaveInstanceState and onRestoreInstanceState to carry the build mode state.
	 */
	public static final String BUNDLE_BUILDMODE = "buildmode";
	public static final String BUNDLE_LISTNAME = "listname";
	public static final String BUNDLE_LISTID = "listid";

	/**
	 * Called when the activity is first created. This is where we set up the UI
	 * elements.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Window features must be requested before setContentView, which is why this precedes the
		// next line.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_scan);

		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Runs before any surface callback, since surfaceCreated and onPause both go through
		// CameraManager.get().
		CameraManager.init(getApplication());
		mViewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		// Starting from null lets the first surfaceCreated build the capture handler.
		mHandler = null;
		
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ScanActivity.this);
		vibrate = prefs.getBoolean("vibrate", true);

		this.help = (TextView) findViewById(android.R.id.text1);
		// Must follow the lookup of help above, since doScanMode writes its text.
		doScanMode();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The database is opened on every start and closed on stop, so listdb is only usable
		// between the two; doBuildMode and the lookup thread both use it.
		this.listdb = new ListDatabase(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(this.listdb != null) {
			listdb.close();
			listdb = null;
		}
	}

	@Override
	protected void onResume() {
		mLastResult = null;
		super.onResume();
		resetStatusView();
		/* A preview surface that outlived the pause gets no new callback, so the camera reopens here */
		if (mSurfaceHolder != null) surfaceCreated(mSurfaceHolder);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mHandler != null) {
			// The capture handler is stopped and dropped before the driver is closed; the null
			// lets the next surfaceCreated build a fresh one.
			mHandler.quitSynchronously();
			mHandler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_FOCUS || keyCode == KeyEvent.KEYCODE_CAMERA) {
			// Handle these events so they don't launch the Camera app
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceHolder = holder;
		// Called both by the system and by onResume: each call reopens the driver, but a handler
		// is only built if none exists.
		CameraManager.get().openDriver(holder);
		if (mHandler == null) {
			mHandler = new BarcodesCaptureActivityHandler(this,
					mDecodeMode);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so onResume does not try to reopen the camera on a surface that is gone.
		mSurfaceHolder = null;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		// The build and scan items toggle each other; onPrepareOptionsMenu keeps exactly one
		// visible.
		this.build = menu.add(R.string.scan_menu_buildmode);
		this.build.setIcon(android.R.drawable.ic_menu_add);
		this.build.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				doBuildMode();
				return true;
			}
		});

		this.scan = menu.add(R.string.scan_menu_scanmode);
		this.scan.setIcon(android.R.drawable.ic_menu_camera);
		this.scan.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				doScanMode();
				return true;
			}
		});
		// Hidden at first because the activity starts in scan mode.
		this.scan.setVisible(false);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		this.build.setVisible(!this.buildListMode);
		this.scan.setVisible(this.buildListMode);
		return true;
	}
	
	/**
	 * Handle building mode.  A menu action allows the user to switch to "scan mode"
	 * from here.
	 */
	public void doBuildMode() {
		// The dialog owns this cursor and closes it on each of its three exits: a selection, the
		// negative button or a cancel.
		final Cursor cursor = listdb.listsCursor();
		final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_list_item_1, cursor, new String[] {
					ListDatabase.FIELD_LIST_TITLE }, new int[] { android.R.id.text1 });

		new AlertDialog.Builder(this).setTitle(R.string.scan_dialog_buildlist).setAdapter(
				adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						/* User has selected a list, so set our global listname and id */
						try {
							// which is the row position in an adapter that wraps this cursor
							// directly, so it is also the cursor position.
							cursor.moveToPosition(which);
							listname = cursor.getString(cursor
									.getColumnIndexOrThrow(ListDatabase.FIELD_LIST_TITLE));
							listid = cursor.getInt(cursor
									.getColumnIndexOrThrow("_id"));
							
							buildListMode = true;
							// Clearing this lets a barcode scanned just before the switch be added
							// to the newly chosen list.
							mLastResult = null;
							
							String text = getResources().getString(R.string.scan_buildmode, listname);
							help.setText(text);
							
						} catch (Exception e) {
							e.printStackTrace();
						}
						cursor.close();
					}
				}).setNegativeButton(R.string.product_dialog_addlist_neg,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cursor.close();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						cursor.close();
					}
				}).create().show();
	}
	
	/**
	 * Leave "build mode" and onwards to scan mode.
	 */
	public void doScanMode() {
		buildListMode = false;
		mLastResult = null;
		this.help.setText(R.string.scan_help);
		
	}

	public void handleDecode(final Result rawResult, int duration) {
		
		// A repeat of the last barcode only asks the capture handler to restart the preview; no
		// lookup and no vibration happen.
		if (rawResult.toString().equals(mLastResult)) {
			// Continue capturing
			Message message = Message.obtain(mHandler, R.id.restart_preview);
			message.sendToTarget();
		} else {
			ResultPoint[] points = rawResult.getResultPoints();
			if (points != null && points.length > 0) {
				mViewfinderView.drawResultPoints(points);
			}

			final String barcode = rawResult.toString();
			mLastResult = barcode;
			
			/* Barcode has been decoded, so pulse vibrator */
			if (this.vibrate) this.vibrator.vibrate(200);
			
			/* Start a progress dialog and begin thread to complete network traffic */
			String title = getResources().getString(R.string.app_name);
			String caption = getResources().getString(R.string.scan_toast_decoding);
			// Indeterminate and cancelable; the worker thread dismisses it on both success and
			// failure.
			final ProgressDialog progress = ProgressDialog.show(this, title, caption, true, true);
			
			new Thread(new Runnable() {
				public void run() {
					try {
						/* Prepare the API URL for this barcode */
						String fetchurl = String.format(General.URL_LOOKUP, URLEncoder.encode(barcode));
						byte[] raw = General.fetchRaw(fetchurl);
						
						JSONObject json = new JSONObject(new String(raw));
						
						/* Successfully parsed, so dismiss progress dialog */
						progress.dismiss();
						
						// An empty JSON object means the barcode is unknown, so the user is
						// offered to contribute a description, just as when the fetch or the parse
						// throws.
						if(json.length() == 0) {
							/* Offer to contribute description for barcode */
							Message.obtain(contributeHandler, -1, barcode).sendToTarget();
							
						} else if(buildListMode) {
							/* Add a shop list item */
							ScanActivity.this.listdb.insertItem(json, listid, null);
							
							/* Render informative Toast for item being added */
							String productname = json.optString("title");
							// The toast names the product's "title" field and the list currently
							// being built.
							String caption = getString(R.string.scan_toast_buildadd, productname, listname);
							Message.obtain(toastHandler, -1, caption).sendToTarget();
							
						} else {
							/* Bundle product and show it */
							final Intent intent = new Intent(ScanActivity.this, ProductActivity.class);
							// The whole product JSON travels to ProductActivity as one string
							// extra.
							intent.putExtra(Intent.EXTRA_TEXT, json.toString());
							startActivity(intent);
							
						}
					} catch (Exception e) {
						e.printStackTrace();
						progress.dismiss();
						
						/* Offer to contribute description for barcode */
						Message.obtain(contributeHandler, -1, barcode).sendToTarget();
					}
					
					/* Restart the preview after a short delay to begin scanning again, unless a pause
					 * has dropped the handler meanwhile */
					final BarcodesCaptureActivityHandler handler = mHandler;
					if (handler == null) return;
					final Message message = Message.obtain(handler, R.id.restart_preview);
					// Posted after every outcome, so scanning resumes one second later whichever
					// branch ran.
					handler.sendMessageDelayed(message, 1000);
				}
			}).start();
			
		}
	}


	private void resetStatusView() {
		mLastResult = "";
	}

	public void resetStatusViewColor() {
	}

	public void drawViewfinder() {
		mViewfinderView.drawViewfinder();
	}

	/**
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		/* Save state of the current list being built, if in "build mode" */
		outState.putString(ScanActivity.BUNDLE_LISTNAME, this.listname);
		outState.putInt(ScanActivity.BUNDLE_LISTID, this.listid);
		outState.putBoolean(ScanActivity.BUNDLE_BUILDMODE, this.buildListMode);
	}
	
	/**
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		this.listname      = savedInstanceState.getString(ScanActivity.BUNDLE_LISTNAME);
		this.listid        = savedInstanceState.getInt(ScanActivity.BUNDLE_LISTID);
		// This runs after onCreate, so the restored mode overrides the scan mode set there, and
		// the help label is set again below to match it.
		this.buildListMode = savedInstanceState.getBoolean(ScanActivity.BUNDLE_BUILDMODE);

		/* Reset our label to show proper mode */
		if(this.buildListMode) {
			String caption = getResources().getString(R.string.scan_buildmode, this.listname);
			this.help.setText(caption);
		} else {
			this.help.setText(R.string.scan_help);
		}
		
	}
}
