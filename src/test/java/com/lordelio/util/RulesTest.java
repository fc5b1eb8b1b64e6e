/*
 * Unit checks of General's formatting and sorting rules, ListDatabase's named lists,
 * LocationHelper's forced zip code and ShareHelper's share intent, all run against the Robolectric
 * application. Tests that need a position or the server call UserActions.inKent first, which fixes
 * GPS at Kent and sends HTTP through the local server.
 */
package com.lordelio.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import com.lordelio.UserActions;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void listAgesGoFromMinutesToMonths() {
		Resources res = app.getResources();
		// formatTime takes seconds, so the clock in milliseconds is divided by 1000.
		long now = System.currentTimeMillis() / 1000;
		assertEquals("59 minutes ago", General.formatTime(res, now - 59 * 60));
		// Three hours and one minute still reads as 3 hours; the extra minute is dropped.
		assertEquals("3 hours ago", General.formatTime(res, now - 3 * 3600 - 60));
		// 49 hours is shown as 2 days.
		assertEquals("2 days ago", General.formatTime(res, now - 49 * 3600));
		// 65 days is shown as 2 months.
		assertEquals("2 months ago", General.formatTime(res, now - 65L * 86400));
	}

	@Test
	public void pricesDistancesAndCheapestFirst() throws Exception {
		assertEquals("", General.formatPrice(null));
		// Rounds to two decimals with a dollar sign: 3.456 gives $3.46.
		assertEquals("$3.46", General.formatPrice("3.456"));
		assertNull(General.formatDistance(app, new JSONObject()));
		// The plain string is dropped, leaving 3 offers: the one without a price sorts first, then
		// 2.5, then 5.
		JSONObject[] sorted = General.PriceSort.sort(new JSONArray("[{\"price\": 5}, \"not an offer\", {\"name\": \"free\"}, {\"price\": \"2.5\"}]"));
		assertEquals(3, sorted.length);
		assertEquals("free", sorted[0].getString("name"));
		assertEquals(2.5, sorted[1].getDouble("price"), 0);

		UserActions.inKent(); // a place without coordinates goes last, not first
		// From Kent at 47.3809, -122.2348, the point 47.38, -122.23 is nearest and 47.3, -122.2
		// comes next.
		sorted = General.DistanceSort.sort(app, new JSONArray("[{\"name\": \"nowhere\"}, {\"lat\": 47.3, \"lon\": -122.2}, {\"lat\": 47.38, \"lon\": -122.23}]"));
		assertEquals(47.38, sorted[0].getDouble("lat"), 0);
		assertEquals("nowhere", sorted[2].getString("name"));
	}

	@Test
	public void itemsGoIntoListsByName() throws Exception {
		ListDatabase lists = new ListDatabase(app);
		lists.insertItem(new JSONObject("{\"ean\": \"1\", \"title\": \"Milk\"}"), "Shopping list");
		assertEquals(1, lists.listCursor(lists.findList("Shopping list")).getCount());
		try {
			// Naming a list that does not exist throws instead of creating that list.
			lists.insertItem(new JSONObject("{\"ean\": \"2\", \"title\": \"Eggs\"}"), "No such list");
			fail();
		} catch (Exception expected) {
			assertEquals("Couldn't find requested list", expected.getMessage());
		}
		// The three lists the database holds, in the order findLists returns them.
		assertEquals("[Shopping list, Wish list, Gift ideas]", Arrays.toString(lists.findLists()));
	}

	@Test
	public void unknownZipCodeKeepsTheForcedPlace() throws Exception {
		UserActions.inKent();
		LocationHelper helper = General.getLocation(app);
		helper.setForced(true);
		helper.setForcedCode(90210);
		helper.setForcedCode(12345);
		// The server answers 404 for a zip code missing from its zipcodes data, so 12345 is
		// refused and 90210 stays.
		assertEquals(90210, helper.getForcedCode());
		// A new helper reads the stored forced place and gets the latitude for 90210.
		assertEquals(34.0901, new LocationHelper(app).getLat(), 0.0001);
	}

	@Test
	public void sendItemSharesOneProductAsText() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShareHelper.sendItem(activity, new JSONObject("{\"title\": \"End of Silence\", \"caption\": \"Artist: Red.\"}"));
		// The started activity wraps the real send intent in EXTRA_INTENT, as a chooser does.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Product: End of Silence", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("\nTitle: End of Silence\nSubtitle: Artist: Red."));
		// A text-only product attaches no stream.
		assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
