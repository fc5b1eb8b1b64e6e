/*
 * Checks the results screen against the local HTTP server that Backend.start runs. It covers a
 * text search that fills its list page by page as the list is scrolled to its end, a search with
 * no hits, and a list of products similar to a title. Each test calls inKent first, then opens
 * BrowseActivity through browse, which waits for the first fetch to land. nextPage then scrolls
 * and waits until the adapter's fetchRequested flag drops.
 */
package com.lordelio;

import static com.lordelio.UserActions.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lordelio.backend.Backend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * Set anew before each test; browse locks on it because Backend.answer is a synchronized
	 * method of this same object, so no request can be answered while the lock is held.
	 */
	static Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = inKent();
	}

	/** Opens the results; the first page joins the list only on the UI thread, not while it is fetched. */
	static BrowseActivity browse(Intent intent) throws Exception {
		BrowseActivity activity;
		synchronized (backend) {
			// While this lock is held, any request the activity makes waits inside Backend.answer,
			// so setup returns with the list still empty.
			activity = Robolectric.buildActivity(BrowseActivity.class, intent).setup().get();
		}
		BrowseActivity.SearchAdapter adapter = (BrowseActivity.SearchAdapter) activity.getListAdapter();
		while (adapter.fetchRequested) Thread.sleep(20);
		// The fetch has finished but the count is still 0, which shows that the rows are handed to
		// the list through the main looper and not by the fetching thread.
		assertEquals(0, adapter.getCount());
		// A condition that holds at once still idles the main looper for 20 and then 50 ms, and
		// that delivers the posted first page.
		waitFor(() -> true);
		return activity;
	}

	/** Scrolls to the loading row once the page before has come in. */
	static void nextPage(BrowseActivity activity) throws Exception {
		scrollToEnd(activity.getListView());
		// Waits for the fetch that reaching the last row starts; if none starts, the flag is
		// already false and this returns after one idle round.
		waitFor(() -> !((BrowseActivity.SearchAdapter) activity.getListAdapter()).fetchRequested);
	}

	@Test
	public void searchPagesAsTheListScrollsAndOpensAProduct() throws Exception {
		BrowseActivity search = browse(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "coleman"));
		ListView list = search.getListView();
		// The first page holds 10 of the 13 products whose title or caption contains every word of
		// the query, as Backend.search matches them.
		assertEquals(10, search.getListAdapter().getCount());
		nextPage(search);
		// The second page brings the remaining 3 rows.
		assertEquals(13, search.getListAdapter().getCount());
		nextPage(search);
		// A third scroll gets no more results, so the loading footer row is removed and the count
		// stays at 13.
		assertEquals(0, list.getFooterViewsCount());
		assertEquals(13, search.getListAdapter().getCount());
		// A text search records its query with the recent-suggestions provider, which
		// StartTest.recentQueries counts.
		waitFor(() -> StartTest.recentQueries() == 1);
		// Row pictures load in the background from the PNG answers the server gives for paths
		// outside /api/v2/, so the test waits until the first row shows one.
		waitFor(() -> ((ProductView) list.getChildAt(0)).image.getVisibility() == View.VISIBLE);

		assertTrue(shadowOf(list).performItemClick(0));
		Intent product = shadowOf(search).getNextStartedActivity();
		assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
		// ProductActivity receives the clicked product as JSON text in EXTRA_TEXT.
		assertEquals("Coleman 8041-844 Harbor Sleeping Bag", new JSONObject(product.getStringExtra(Intent.EXTRA_TEXT)).getString("title"));
	}

	@Test
	public void searchWithoutHitsSaysSo() throws Exception {
		BrowseActivity search = browse(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "kayak"));
		assertEquals(0, search.getListAdapter().getCount());
		// texts joins every visible TextView with a trailing " | ", so one visible message ends in
		// that separator.
		assertEquals("No results found\nfor your search. | ", texts(search.findViewById(android.R.id.empty)));
	}

	@Test
	public void similarProductsForATitle() throws Exception {
		// With no action and only SIMILAR_QUERY, the screen lists other products that share title
		// words of three letters or more with the given title, with the most shared words first.
		BrowseActivity similar = browse(new Intent().putExtra(BrowseActivity.SIMILAR_QUERY, "Coleman Sundome 4 Tent"));
		ListView list = similar.getListView();
		nextPage(similar);
		assertEquals(0, list.getFooterViewsCount());
		// Backend.similar ignores paging and sends every match at once, so the scroll adds
		// nothing, the count stays at 12 and the footer goes.
		assertEquals(12, similar.getListAdapter().getCount());
		// Similar lookups are not recorded as recent queries.
		assertEquals(0, StartTest.recentQueries());

		assertTrue(shadowOf(list).performItemClick(0));
		Intent product = shadowOf(similar).getNextStartedActivity();
		assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
		// The first row is the product that shares the most title words.
		assertEquals("Coleman Instant Cabin 6 Tent", new JSONObject(product.getStringExtra(Intent.EXTRA_TEXT)).getString("title"));
	}
}
