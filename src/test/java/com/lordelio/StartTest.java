/*
 * Exercises the start screen's first-run license flow, the About pages, the update notice,
 * clearing history and the settings screen. startAnswering builds StartActivity and takes the
 * WizardActivity it started for a result. It then clicks one wizard button and hands the wizard's
 * result code and intent back to the start screen, in the order Android would. recentQueries
 * counts the saved search suggestions and is also used by SearchTest. Tests that reach the server
 * call inKent first so that HTTP goes through the local Backend.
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
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.provider.SearchRecentSuggestions;
import android.widget.ViewFlipper;

import com.lordelio.backend.Backend;
import com.lordelio.util.General;
import com.lordelio.util.LocationHelper;
import com.lordelio.util.RecentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/** Starts the app; on first run the wizard is opened for a result and answered with the given button. */
	static StartActivity startAnswering(int button) {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// The start screen must have asked for the wizard; otherwise asked is null and the next
		// line throws.
		ShadowActivity.IntentForResult asked = shadowOf(start).getNextStartedActivityForResult();
		assertEquals(WizardActivity.class.getName(), asked.intent.getComponent().getClassName());
		WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, asked.intent).setup().get();
		wizard.findViewById(button).performClick();
		ShadowActivity shadow = shadowOf(wizard);
		// receiveResult passes the wizard's result to the start screen, whose handling decides
		// whether it finishes.
		shadowOf(start).receiveResult(asked.intent, shadow.getResultCode(), shadow.getResultIntent());
		return start;
	}

	@Test
	public void firstRunAgreementIsRemembered() {
		// Next accepts the agreement, so the start screen stays open.
		StartActivity start = startAnswering(R.id.action_next);
		assertFalse(start.isFinishing());
		// A second launch in the same test finds the agreement stored and starts nothing for a
		// result.
		StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertNull(shadowOf(again).getNextStartedActivityForResult());
	}

	@Test
	public void decliningFinishes() {
		// Prev declines: the start screen finishes, nothing is stored, and the next launch asks
		// again.
		assertTrue(startAnswering(R.id.action_prev).isFinishing());
		StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertNotNull(shadowOf(again).getNextStartedActivityForResult());
	}

	@Test
	public void aboutOpensTheWizardAndItsPagesTurn() {
		StartActivity start = startAnswering(R.id.action_next);
		clickMenu(start, "About");
		Intent about = shadowOf(start).getNextStartedActivity();
		WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, about).setup().get();
		ViewFlipper pages = (ViewFlipper) wizard.findViewById(R.id.wizard_flipper);
		// Pages count from 0: two Next clicks reach page 2 and Prev goes back to 1.
		assertEquals(0, pages.getDisplayedChild());
		wizard.findViewById(R.id.action_next).performClick();
		wizard.findViewById(R.id.action_next).performClick();
		assertEquals(2, pages.getDisplayedChild());
		wizard.findViewById(R.id.action_prev).performClick();
		assertEquals(1, pages.getDisplayedChild());
		wizard.findViewById(R.id.action_next).performClick();
		wizard.findViewById(R.id.action_next).performClick();
		// From page 1, one Next shows page 2 and the second Next finishes with RESULT_OK, so page
		// 2 is the last.
		assertTrue(wizard.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
	}

	@Test
	public void updateNoticeOnlyForANewerVersion() throws Exception {
		Backend backend = inKent();
		startAnswering(R.id.action_next);
		// The version reply comes from the server's thread; the sleep and the idle round let it
		// arrive before the check that no dialog appeared.
		Thread.sleep(1000);
		waitFor(() -> true);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Changes the shared JSON that the server answers from; the finally block restores it
		// because later tests in this JVM reuse the same Backend.
		backend.data.getJSONObject("version").put("version", 1.4);
		try {
			synchronized (backend) { // left before the check answers: no notice on the closed screen
				Robolectric.buildActivity(StartActivity.class).setup().pause().stop().destroy();
			}
			// Leaving the lock lets the pending reply through, and the screen that was already
			// destroyed must not show it.
			Thread.sleep(1000);
			waitFor(() -> true);
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			// A fresh start screen that stays alive does show the notice once the reply arrives.
			Robolectric.buildActivity(StartActivity.class).setup();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		} finally {
			backend.data.getJSONObject("version").put("version", General.VERSION);
		}
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New version", shadowOf(notice).getTitle());
		assertEquals("Faster scanning and shopping list sharing.", shadowOf(notice).getMessage());
	}

	/**
	 * Queries every saved suggestion with no selection, so the count is the number of distinct
	 * stored queries.
	 */
	static int recentQueries() {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://" + RecentProvider.AUTHORITY + "/suggestions"), null, null, null, null);
		return c.getCount();
	}

	@Test
	public void clearHistoryForgetsSearchesAndSavings() throws Exception {
		StartActivity start = startAnswering(R.id.action_next);
		new SearchRecentSuggestions(start, RecentProvider.AUTHORITY, RecentProvider.MODE).saveRecentQuery("tent", null);
		// Records 12.5 as money saved, so that clearing has a nonzero amount to bring back to 0.
		General.incrementSaved(start, 12.5);
		// SearchRecentSuggestions writes on a background thread, hence the wait.
		waitFor(() -> recentQueries() == 1);

		clickMenu(start, "Clear history");
		// Confirms the dialog that the menu item opened.
		clickButton(dialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> recentQueries() == 0);
		assertEquals(0, General.getSaved(start), 0);
		// With nothing saved, the start screen's text1 shows the prompt to start saving.
		assertEquals("Search for products to\nstart saving money | ", texts(start.findViewById(android.R.id.text1)));
	}

	@Test
	public void settingsMoveTheLocationToAZipCodeAndStoreTheRadius() throws Exception {
		// Sets the GPS fix that the final assertion expects once the override is turned off.
		inKent();
		StartActivity start = startAnswering(R.id.action_next);
		clickMenu(start, "Settings");
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
		((CheckBoxPreference) prefs.findPreference(PrefsActivity.LOCATION_OVERRIDE)).setChecked(true);
		((EditTextPreference) prefs.findPreference(PrefsActivity.LOCATION_ZIPCODE)).setText("10001");
		((EditTextPreference) prefs.findPreference(PrefsActivity.RADIUS)).setText("35");

		LocationHelper helper = General.getLocation(start);
		assertEquals(40.7506, helper.getLat(), 0.0001);
		assertEquals(-73.9972, helper.getLon(), 0.0001);
		assertEquals("10001", prefs.findPreference(PrefsActivity.LOCATION_ZIPCODE).getSummary());
		// The radius summary is shown as a decimal with the unit, so the text 35 becomes "35.0
		// miles".
		assertEquals("35.0 miles", prefs.findPreference(PrefsActivity.RADIUS).getSummary());
		// A new LocationHelper shows that the radius and the forced place were stored and are not
		// only held by helper.
		LocationHelper stored = new LocationHelper(start);
		assertEquals(35, stored.getRadius(), 0);
		assertEquals(40.7506, stored.getLat(), 0.0001);

		((CheckBoxPreference) prefs.findPreference(PrefsActivity.LOCATION_OVERRIDE)).setChecked(false);
		// The same helper object now reports the Kent GPS latitude again.
		assertEquals(47.3809, helper.getLat(), 0.0001);
	}
}
