/*
 * Static helpers shared by the tests. waitFor and the click helpers run Robolectric's paused main
 * looper so that posted work and dialogs take effect. inKent starts the server and fixes the
 * device's GPS position, and texts and row flatten views into strings for assertions. Every action
 * that may post to the main thread ends by idling the looper, so a caller can check the result at
 * once.
 */
package com.lordelio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;
import android.view.ViewGroup;

import com.lordelio.backend.Backend;
import com.lordelio.util.General;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app's screens as a user would: menus, dialogs, long presses, waiting for threads. */
public class UserActions {
	/** Runs the main looper until the condition holds, while background threads do their work. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 20 seconds, checked after each round, so a condition that never holds
		// throws an AssertionError instead of hanging.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Advances the main looper's clock by 20 ms, which runs tasks posted or due in that
			// time before the condition is checked.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) {
				// One more 50 ms round after success runs whatever the awaited event posted, such
				// as adding rows.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				return;
			}
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			// The real sleep gives background threads time to progress, since they do not run on
			// the idled looper.
			Thread.sleep(20);
		}
	}

	/** Builds the activity's options menu and clicks the item with that title. */
	public static void clickMenu(Activity activity, String title) {
		// Creating and then preparing the menu, as the framework does, makes items changed in
		// onPrepareOptionsMenu appear as the user would see them.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		((RoboMenuItem) menu.findMenuItem(title)).click();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses a list row and clicks the context menu item with that title. */
	public static void longPress(ListView list, int position, String title) {
		// getChildAt counts only visible rows, so the adapter position is shifted: for position 7
		// with row 5 at the top, child 2 is pressed.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		row.performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The context menu is expected to be the latest dialog.
		clickItem(dialog(), title);
	}

	public static AlertDialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the latest dialog Robolectric recorded; the cast fails if that dialog is not an
		// AlertDialog.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Clicks the row of a dialog's list whose text is the given title. */
	public static void clickItem(AlertDialog dialog, String title) {
		ListView list = dialog.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Rows may be menu items or other objects; a MenuItem is matched by its title and
			// anything else by String.valueOf.
			String text = item instanceof MenuItem ? ((MenuItem) item).getTitle().toString() : String.valueOf(item);
			// A Cursor row is matched by its column 1; since && binds tighter than ||, a text
			// match alone is enough.
			if (text.equals(title) || item instanceof android.database.Cursor
					&& ((android.database.Cursor) item).getString(1).equals(title)) {
				// Clicks a freshly built row view and uses the position as the id.
				list.performItemClick(adapter.getView(i, null, list), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no item " + title);
	}

	public static void clickButton(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the backend stand-in and puts the device in Kent, WA (zip code 98032). */
	public static Backend inKent() throws Exception {
		Backend backend = Backend.start();
		General.mHelper = null;
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(47.3809);
		here.setLongitude(-122.2348);
		Context app = RuntimeEnvironment.getApplication();
		// Becomes the GPS provider's last known location, so code that reads it sees Kent.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		return backend;
	}

	/** The texts a view shows, in order, joined by " | ". */
	public static String texts(View view) {
		StringBuilder result = new StringBuilder();
		// Only visible TextViews are counted, but invisible groups are still searched, so a
		// visible TextView inside a hidden group is still included.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) result.append(((TextView) view).getText()).append(" | ");
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) result.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return result.toString();
	}

	/** The texts of row i as the adapter draws it. */
	public static String row(ListAdapter adapter, int i) {
		// A new FrameLayout parent lets the adapter build the row with proper layout params; no
		// old view is reused.
		return texts(adapter.getView(i, null, new android.widget.FrameLayout(RuntimeEnvironment.getApplication())));
	}

	/** Scrolls the list back a little, then down to its last row, as a finger would. */
	public static void scrollToEnd(ListView list) {
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
		list.scrollListBy(-list.getHeight() / 4);
		// At most 50 half-height steps, stopping once the adapter's last row is visible; each step
		// idles 20 ms so the list lays out the new rows.
		for (int i = 0; i < 50 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			list.scrollListBy(list.getHeight() / 2);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}
}
