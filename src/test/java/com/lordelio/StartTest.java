package com.lordelio;

import static com.lordelio.AppTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/** Starts the app; on first run the wizard is opened for a result and answered with the given button. */
	static StartActivity startAnswering(int button) {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		ShadowActivity.IntentForResult asked = shadowOf(start).getNextStartedActivityForResult();
		assertEquals(WizardActivity.class.getName(), asked.intent.getComponent().getClassName());
		WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, asked.intent).setup().get();
		wizard.findViewById(button).performClick();
		ShadowActivity shadow = shadowOf(wizard);
		shadowOf(start).receiveResult(asked.intent, shadow.getResultCode(), shadow.getResultIntent());
		return start;
	}

	@Test
	public void firstRunAgreementIsRemembered() {
		StartActivity start = startAnswering(R.id.action_next);
		assertFalse(start.isFinishing());
		StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertNull(shadowOf(again).getNextStartedActivityForResult());
	}

	@Test
	public void decliningFinishes() {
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
		assertEquals(0, pages.getDisplayedChild());
		wizard.findViewById(R.id.action_next).performClick();
		wizard.findViewById(R.id.action_next).performClick();
		assertEquals(2, pages.getDisplayedChild());
		wizard.findViewById(R.id.action_prev).performClick();
		assertEquals(1, pages.getDisplayedChild());
		wizard.findViewById(R.id.action_next).performClick();
		wizard.findViewById(R.id.action_next).performClick();
		assertTrue(wizard.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
	}
}
