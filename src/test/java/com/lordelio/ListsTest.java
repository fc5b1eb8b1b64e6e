/*
 * Drives the list screens under Robolectric the way a user would, using the menu, dialog and
 * gesture helpers from UserActions, and checks the outcome both on screen and in ListDatabase.
 * Each test starts from the seeded lists described on WISH_LIST. List positions include one
 * leading row, so the first list or item sits at position 1.
 */
package com.lordelio;

import static com.lordelio.UserActions.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lordelio.util.ListDatabase;
import com.lordelio.util.ShareHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	/** The seeded lists: 1 Shopping list (empty), 2 Wish list (3 items), 3 Gift ideas (2 items). */
	static final Uri WISH_LIST = Uri.parse("lordelio://lists/2#Wish list");

	/**
	 * Reads the names straight from the database, so the assertions do not depend on the list view
	 * having refreshed.
	 */
	static String lists() {
		return Arrays.toString(new ListDatabase(RuntimeEnvironment.getApplication()).findLists());
	}

	static void typeAndConfirm(String text) {
		AlertDialog d = dialog();
		((TextView) d.findViewById(android.R.id.text1)).setText(text);
		clickButton(d, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void createRenameDeleteAndOpenLists() throws Exception {
		ListsActivity activity = Robolectric.buildActivity(ListsActivity.class).setup().get();
		ListView list = activity.getListView();

		clickMenu(activity, "Create list");
		// An empty name creates nothing, so the three seeded lists are still the only ones.
		typeAndConfirm("");
		assertEquals("[Shopping list, Wish list, Gift ideas]", lists());
		clickMenu(activity, "Create list");
		typeAndConfirm("Party");
		shadowOf(list).populateItems();
		// Four lists plus the leading row.
		assertEquals(5, list.getCount());

		longPress(list, 2, "Rename list");
		// Position 2 is the Wish list; an empty rename leaves its name as it was.
		typeAndConfirm("");
		longPress(list, 2, "Rename list");
		typeAndConfirm("Wishes");
		// Position 1 is the Shopping list, so the renamed list and the new one remain.
		longPress(list, 1, "Delete list");
		clickButton(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("[Wishes, Gift ideas, Party]", lists());

		shadowOf(list).populateItems();
		assertTrue(shadowOf(list).performItemClick(1));
		Intent open = shadowOf(activity).getNextStartedActivity();
		// The Wish list keeps id 2 after its rename and after the list before it is removed; the
		// fragment carries the new name.
		assertEquals(Uri.parse("lordelio://lists/2#Wishes"), open.getData());
		ListBrowseActivity items = Robolectric.buildActivity(ListBrowseActivity.class, open).setup().get();
		// The leading row plus the three seeded items.
		assertEquals(1 + 3, items.getListView().getCount());
	}

	@Test
	public void shortcutHandsBackTheTappedList() {
		Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT);
		ListsActivity activity = Robolectric.buildActivity(ListsActivity.class, create).setup().get();
		// Position 3 is the third list, Gift ideas, with id 3.
		assertTrue(shadowOf(activity.getListView()).performItemClick(3));

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("Gift ideas", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Uri.parse("lordelio://lists/3#Gift ideas"), shortcut.getData());
		// In shortcut mode the tap answers the caller instead of opening the list.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	static int crossed(int listid) throws Exception {
		return new ListDatabase(RuntimeEnvironment.getApplication()).crossedCount(listid);
	}

	/** A wipe as CrossView sees it: down on the row, a move, then up. */
	static void wipe(ListBrowseActivity activity, int position, int dx, int dy) {
		CrossView crossview = (CrossView) activity.findViewById(R.id.crossview);
		// getChildAt counts visible children, which match list positions while the list is not
		// scrolled.
		View row = activity.getListView().getChildAt(position);
		// Starts half of dx to the left of the row's middle so the gesture is centred: dx 200 on a
		// 480-pixel row goes down at 140, moves to 240 and lifts at 340, all at the row's vertical
		// middle.
		float x = row.getWidth() / 2 - dx / 2, y = row.getTop() + row.getHeight() / 2;
		crossview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		crossview.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
		crossview.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	@Test
	public void wipeCrossesOffAndMenusCrossBackAndDelete() throws Exception {
		ListBrowseActivity activity = Robolectric.buildActivity(ListBrowseActivity.class, new Intent(Intent.ACTION_VIEW, WISH_LIST)).setup().get();
		ListView list = activity.getListView();

		wipe(activity, 1, 200, 0);
		assertTrue(((ProductView) list.getChildAt(1)).crossed);
		// The crossed mark shows at once, but the database write finishes later, so the count is
		// polled.
		waitFor(() -> crossed(2) == 1);
		// A wipe must not also click the row.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The long-press entry toggles, so the crossed item is brought back.
		longPress(list, 1, "Cross off or back");
		waitFor(() -> crossed(2) == 0);
		assertFalse(((ProductView) list.getChildAt(1)).crossed);

		wipe(activity, 2, 200, 0);
		wipe(activity, 3, 200, 0);
		waitFor(() -> crossed(2) == 2);
		clickMenu(activity, "Delete crossed");
		clickButton(dialog(), AlertDialog.BUTTON_POSITIVE);
		// Two of the three items are gone, leaving the leading row and one item.
		assertEquals(1 + 1, list.getCount());

		longPress(list, 1, "Delete item");
		clickButton(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, list.getCount());
		Cursor wish = new ListDatabase(activity).listsCursor();
		wish.moveToPosition(1);
		// The second row is the Wish list; its third column reads zero once its last item is
		// deleted.
		assertEquals(0, wish.getInt(2));
	}

	@Test
	public void wipesOnlyCountOverItemRows() throws Exception {
		ListBrowseActivity activity = Robolectric.buildActivity(ListBrowseActivity.class, new Intent(Intent.ACTION_VIEW, WISH_LIST)).setup().get();
		wipe(activity, 0, 200, 0);   // the help header
		// At the midway move dx is 100 and dy is 75, so the rule that dx must be over twice dy
		// fails and nothing is reported.
		wipe(activity, 1, 200, 150); // mostly vertical: a scroll, not a wipe
		wipe(activity, 1, -200, 0);  // to the left: back, as it already is
		activity.onCross(0, true);    // the header's own position, straight to the listener
		// Nothing should change, so there is no state to poll; the pause gives any stray write
		// time to land.
		Thread.sleep(200);
		assertEquals(0, crossed(2));
		// Positions 1 to 3 are the three items.
		for (int i = 1; i < 4; i++) assertFalse(((ProductView) activity.getListView().getChildAt(i)).crossed);
	}

	static void assertShared(Activity activity, int which, String file, String expected) throws Exception {
		// As the expected text and file names show, index 0 of ShareHelper.TYPES shares HTML and
		// index 1 shares XML.
		clickItem(dialog(), ShareHelper.TYPES[which]);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Here is my shopping list, attached as " + (which == 0 ? "a web page." : "raw XML."), send.getStringExtra(Intent.EXTRA_TEXT));
		File sent = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The attachment is written at the top of external storage, under a fixed name for each
		// format.
		assertEquals(new File(Environment.getExternalStorageDirectory(), file), sent);
		assertTrue(new String(Files.readAllBytes(sent.toPath())).contains(expected));
	}

	@Test
	public void shareListAsHtmlOrXml() throws Exception {
		ListBrowseActivity items = Robolectric.buildActivity(ListBrowseActivity.class, new Intent(Intent.ACTION_VIEW, WISH_LIST)).setup().get();
		clickMenu(items, "Share list");
		assertShared(items, 0, "list.html", "<h1>Wish list</h1>");
		clickMenu(items, "Share list");
		assertShared(items, 1, "list.xml", "<Title>End of Silence</Title><Caption>Artist: Red.</Caption>");

		ListsActivity lists = Robolectric.buildActivity(ListsActivity.class).setup().get();
		// Position 3 on the lists screen is Gift ideas, and sharing from its long-press menu
		// exports that list.
		longPress(lists.getListView(), 3, "Share list");
		assertShared(lists, 0, "list.html", "<h3>Coleman 8041-844 Harbor Sleeping Bag</h3>");
	}
}
