/*
 * The flipper holds one child per PAGES entry in the same order, so a child index is a page number
 * and page 0 is the license. Both buttons move between pages through showPage, which also resets
 * the shared scroll and relabels the buttons. The result is set only on page 0: Decline cancels
 * and closes, Agree sets RESULT_OK and moves on, and Done on the last page closes with whatever
 * result was set.
 */
package com.lordelio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

/**
 * Walks the license agreement and the help pages. Opened for a result on first start, where only
 * choosing Agree on the license page returns RESULT_OK, and from the About menu item.
 */
public class WizardActivity extends Activity {
	public static final int[] PAGES = new int[] { R.layout.wiz_eula, R.layout.wiz_cross, R.layout.wiz_localmap };

	protected ScrollView scroll;
	protected ViewFlipper flipper;
	protected Button prev, next;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_wizard);

		scroll = (ScrollView) findViewById(R.id.wizard_scroll);
		flipper = (ViewFlipper) findViewById(R.id.wizard_flipper);
		for (int page : PAGES) {
			// Inflated with the flipper as parent for its layout parameters but not attached, then
			// added in PAGES order.
			flipper.addView(getLayoutInflater().inflate(page, flipper, false));
		}

		// Finger animations showing the gestures on the help pages
		findViewById(R.id.cross).startAnimation(AnimationUtils.loadAnimation(this, R.anim.finger_swipe));
		// Looked up inside the flipper, so the first icon among the inflated pages gets the
		// animation.
		flipper.findViewById(android.R.id.icon).startAnimation(AnimationUtils.loadAnimation(this, R.anim.finger_target));

		prev = (Button) findViewById(R.id.action_prev);
		prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (flipper.getDisplayedChild() == 0) {
					// Declining the license
					setResult(RESULT_CANCELED);
					finish();
				} else {
					showPage(flipper.getDisplayedChild() - 1);
				}
			}
		});

		next = (Button) findViewById(R.id.action_next);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (flipper.getDisplayedChild() == 0) {
					// Agreeing to the license
					setResult(RESULT_OK);
				}
				// With three pages, index 2 is the last, so Next there finishes instead of moving
				// on.
				if (flipper.getDisplayedChild() == PAGES.length - 1) {
					finish();
				} else {
					showPage(flipper.getDisplayedChild() + 1);
				}
			}
		});

		showPage(0);
	}

	protected void showPage(int page) {
		flipper.setDisplayedChild(page);
		// All pages share one scroll view, so each new page starts at the top.
		scroll.scrollTo(0, 0);
		prev.setText(page == 0 ? "Decline" : "Back");
		// With three pages the labels run Decline/Agree, then Back/Next, then Back/Done.
		next.setText(page == 0 ? "Agree" : (page == PAGES.length - 1) ? "Done" : "Next");
	}
}
