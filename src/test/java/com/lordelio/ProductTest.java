/*
 * Opens the product, seller, review and map screens on product JSON taken from the backend's
 * seeded data, then checks the rows they show by their text. open waits for the seller lookup to
 * finish; show does not, for tests that must act before it does. rows puts each row's text, from
 * row, on its own line. Product lists carry one header row, so adapter row n is list position n +
 * 1.
 */
package com.lordelio;

import static com.lordelio.UserActions.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;
import com.google.android.maps.MapView;
import com.lordelio.backend.Backend;
import com.lordelio.util.General;
import com.lordelio.util.ListDatabase;

import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProductTest {
	static final String TENT = "2002720715", BOOK = "9780141439518", ALBUM = "1922087506";
	/**
	 * Set from inKent before each test; its data holds the products and stores the screens are
	 * given.
	 */
	Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = inKent();
	}

	ProductActivity open(String ean) throws Exception {
		ProductActivity activity = show(ean);
		// The placeholder row goes away once the sellers have been looked up.
		waitFor(() -> !rows(activity.getListAdapter()).contains("Searching for details"));
		return activity;
	}

	/** Opens the product screen without waiting for its sellers. */
	ProductActivity show(String ean) throws Exception {
		Intent intent = new Intent();
		for (int i = 0; i < backend.data.getJSONArray("products").length(); i++) {
			JSONObject product = backend.data.getJSONArray("products").getJSONObject(i);
			// Passes the matching product's JSON; a code with no match leaves the extra unset.
			if (product.getString("ean").equals(ean)) intent.putExtra(Intent.EXTRA_TEXT, product.toString());
		}
		return Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
	}

	/** Runs the action with a comma for the decimal point, as a device in Germany has it. */
	static <T> T inGermany(Callable<T> action) throws Exception {
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			return action.call();
		} finally {
			// Restored in finally, so a failing action does not leave later code in the German
			// locale.
			Locale.setDefault(before);
		}
	}

	static String rows(ListAdapter adapter) {
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) all.append(row(adapter, i)).append("\n");
		return all.toString();
	}

	@Test
	public void sellersCheapestFirstWithNearestDistanceAndSavings() throws Exception {
		ProductActivity tent = inGermany(() -> open(TENT));
		// Within each group sellers are sorted by price, not distance, and the distances still
		// print with a dot under the German locale.
		assertEquals("Local stores | \n"
				+ "Valley Camp & Hike | Nearest location 3.0 miles away | $199.50 | \n"
				+ "Kent Outdoor Supply | Nearest location 0.6 miles away | $219.99 | \n"
				+ "Online stores | \n"
				+ "Camp Online | $189.00 | \n"
				+ "Everything Mart | $229.00 | \n", rows(tent.getListAdapter()));
		// Waits for the savings to be recorded and for the header image, child 0, to show.
		waitFor(() -> General.getSaved(tent) > 0 && ((ProductView) tent.getListView().getChildAt(0)).image.getVisibility() == View.VISIBLE);
		waitFor(() -> !tent.getListView().isLayoutRequested());
		StartActivity start = StartTest.startAnswering(R.id.action_next);
		assertEquals("You've saved over $40.00 using LordeLio", texts(start.findViewById(android.R.id.text1)).replace(" | ", ""));

		// Position 1 is the header, so this is adapter row 1, the cheapest local store, which
		// opens its seller screen.
		assertTrue(shadowOf(tent.getListView()).performItemClick(1 + 1));
		Intent seller = shadowOf(tent).getNextStartedActivity();
		assertEquals(SellerActivity.class.getName(), seller.getComponent().getClassName());
		assertEquals("Valley Camp & Hike", new JSONObject(seller.getStringExtra(Intent.EXTRA_TEXT)).getString("name"));
		// Adapter row 4 is an online store, which opens its web link instead.
		assertTrue(shadowOf(tent.getListView()).performItemClick(1 + 4));
		assertEquals(Uri.parse("http://camponline.example/item"), shadowOf(tent).getNextStartedActivity().getData());
	}

	@Test
	public void librariesListedAndNoMerchantsRow() throws Exception {
		ListAdapter book = open(BOOK).getListAdapter();
		assertEquals("Local stores | \n"
				+ "Kent Outdoor Supply | Nearest location 0.6 miles away | $9.95 | \n"
				+ "Nearby libraries | \n"
				+ "Kent Library | Nearest location 0.1 miles away | \n"
				+ "Federal Way Library | Nearest location 7.3 miles away | \n"
				+ "Online stores | \n"
				+ "Books & Discs Direct | $6.50 | \n", rows(book));
		View library = book.getView(3, null, null);
		// Row 6, drawn into the view made for library row 3, shows only a name and a price, so
		// nothing from the library row is left behind.
		assertEquals("Books & Discs Direct | $6.50 | ", texts(book.getView(6, library, null))); // a recycled row
		// A product with no sellers shows one heading and the not-found message.
		assertEquals("Item offers | \nWe couldn't find any merchants selling this specific product. | \n", rows(open(ALBUM).getListAdapter()));
	}

	@Test
	public void reviewsComeFiveAPageUpToFifteen() throws Exception {
		ProductActivity tent = open(TENT);
		clickMenu(tent, "Reviews");
		ActivityController<ReviewActivity> screen = Robolectric.buildActivity(ReviewActivity.class, shadowOf(tent).getNextStartedActivity()).setup();
		ReviewActivity reviews = screen.get();
		ListView list = reviews.getListView();
		ReviewActivity.ReviewAdapter adapter = (ReviewActivity.ReviewAdapter) reviews.getListAdapter();
		while (adapter.fetchRequested) Thread.sleep(20);
		assertEquals(0, adapter.getCount()); // a page joins the list on the UI thread
		// Each scroll to the end fetches the next page of five, so the count goes 5, 10, 15.
		for (int shown = 5; shown <= 15; shown += 5) {
			waitFor(() -> !adapter.fetchRequested);
			assertEquals(shown, adapter.getCount());
			scrollToEnd(list);
		}
		waitFor(() -> !adapter.fetchRequested);
		// After the third page no footer remains and no further page is requested.
		assertEquals(0, list.getFooterViewsCount());
		assertEquals(15, adapter.getCount());
		assertEquals("Roomy | Review 1 of the Tetragon 5: roomy. Used it for 2 nights. | camper1 | ", row(list.getAdapter(), 0));

		screen.pause().stop().restart().resume(); // back on the screen: the reviews stay, none fetched again
		assertSame(adapter, reviews.getListAdapter());
		assertEquals(0, list.getFooterViewsCount());
		assertFalse(adapter.fetchRequested);
	}

	@Test
	public void mapStoresPutsAPointPerLocation() throws Exception {
		ProductActivity tent;
		synchronized (backend) { // the stores arrive after the window has built the menu
			tent = show(TENT);
			// Idling the main looper builds the options menu while the stores are still
			// outstanding.
			shadowOf(Looper.getMainLooper()).idle();
		}
		waitFor(() -> rows(tent.getListAdapter()).contains("Kent Outdoor Supply"));
		MenuBuilder menu = (MenuBuilder) shadowOf(tent).getOptionsMenu();
		// Index 1 is the map entry once the stores are known.
		assertEquals("Map stores", menu.getItem(1).getTitle());
		assertTrue(menu.performItemAction(menu.getItem(1), 0));
		LocalMapActivity map = Robolectric.buildActivity(LocalMapActivity.class, shadowOf(tent).getNextStartedActivity()).setup().get();
		MapView view = (MapView) map.findViewById(android.R.id.summary);
		// Points are per location, not per store, so a store with two locations gives two of the
		// three.
		assertEquals(3, view.getChildCount());
		assertEquals("Kent Outdoor Supply | $219.99 | ", texts(view.getChildAt(0)));
		view.getChildAt(2).performClick();
		JSONObject seller = new JSONObject(shadowOf(map).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Kent Outdoor Supply", seller.getString("name"));
		// The seller handed on holds only the tapped point's location, here the second of its two.
		assertEquals(1, seller.getJSONArray("locations").length());
		assertEquals("Kent Outdoor Supply, Auburn", seller.getJSONArray("locations").getJSONObject(0).getString("name"));
	}

	@Test
	public void addToListStoresTheProduct() throws Exception {
		ProductActivity tent = open(TENT);
		clickMenu(tent, "Add to list");
		clickItem(dialog(), "Shopping list");
		assertEquals("Added Eureka 6282249 Tetragon 5 to Shopping list", ShadowToast.getTextOfLatestToast());
		ListDatabase lists = new ListDatabase(tent);
		// The seeded Shopping list was empty, so one row means exactly this product was stored.
		assertEquals(1, lists.listCursor(lists.findList("Shopping list")).getCount());
	}

	@Test
	public void sellerShowsLinkLocationsAndPhones() throws Exception {
		JSONObject store = backend.data.getJSONArray("stores").getJSONObject(0);
		SellerActivity seller = Robolectric.buildActivity(SellerActivity.class, new Intent().putExtra(Intent.EXTRA_TEXT, store.toString())).setup().get();
		ListAdapter rows = seller.getListAdapter();
		assertEquals("Seller website | kentoutdoor.example | \n"
				+ "1. Kent Outdoor Supply, Kent | \n"
				+ "Driving directions | 1205 Central Ave N\nKent, WA 98032 | 0.6 miles away | \n"
				+ "Call this store | 253-555-0141 | \n"
				+ "2. Kent Outdoor Supply, Auburn | \n"
				+ "Driving directions | 402 Auburn Way S\nAuburn, WA 98002 | 5.6 miles away | \n"
				+ "Call this store | (none available) | \n", rows(rows));

		ListView list = seller.getListView();
		shadowOf(list).performItemClick(0);
		assertEquals(Uri.parse("http://kentoutdoor.example/"), shadowOf(seller).getNextStartedActivity().getData());
		// Run in the German locale to check that the coordinates in the directions link still use
		// a dot.
		inGermany(() -> shadowOf(list).performItemClick(2));
		Intent directions = shadowOf(seller).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		// The address's line break appears as an encoded semicolon, and spaces appear as plus
		// signs.
		assertTrue(directions.getDataString().contains("saddr=47.380900,-122.234800&daddr=1205+Central+Ave+N%3B+Kent%2C+WA+98032&"));
		shadowOf(list).performItemClick(3);
		assertEquals(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:253-555-0141")).toUri(0), shadowOf(seller).getNextStartedActivity().toUri(0));
		shadowOf(list).performItemClick(6);
		// Row 6 has no number to call, so tapping it starts nothing.
		assertNull(shadowOf(seller).getNextStartedActivity());
	}
}
