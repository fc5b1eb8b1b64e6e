/*
 * Every touch goes through track, which keeps the down point and decides whether the gesture is a
 * wipe. Once it is, onInterceptTouchEvent returns true, and the rest of the gesture comes to
 * onTouchEvent instead of the list. On the up event, report finds the row under the down point and
 * tells every listener in the order they were added. enabled gates both the interception and the
 * answer from onTouchEvent.
 */
package com.lordelio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.LinkedList;
import java.util.List;

/**
 * Wraps a list and watches for horizontal wipes across its rows. A wipe to the right crosses the
 * row off, a wipe to the left brings it back. The wipe is taken from the list, so the row is not
 * also clicked. Only item rows are reported, by list position with headers counted.
 */
public class CrossView extends FrameLayout {

	public interface OnCrossListener {
		public void onCross(int listPosition, boolean crossed);
	}

	/**
	 * While this is false, no gesture is taken from the list.
	 */
	public boolean enabled = false;

	protected final List<OnCrossListener> listeners = new LinkedList<OnCrossListener>();
	/**
	 * The system touch slop in pixels; a movement shorter than this never starts a wipe.
	 */
	protected final int slop;
	protected float downX, downY;
	protected boolean wiping = false;

	public CrossView(Context context, AttributeSet attrs) {
		super(context, attrs);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void addOnCrossListener(OnCrossListener listener) {
		listeners.add(listener);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return enabled && track(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		track(event);
		// Returning enabled keeps the rest of the gesture coming here even when no child consumed
		// its down event.
		return enabled;
	}

	/** Follows one gesture; true once it has become a horizontal wipe. */
	protected boolean track(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			wiping = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(event.getX() - downX), dy = Math.abs(event.getY() - downY);
			// The horizontal distance must exceed both the slop and twice the vertical distance:
			// dx 100 with dy 75 fails, since 100 is not over 150. Once set, it stays set until up
			// or cancel.
			if (!wiping && dx > slop && dx > 2 * dy) wiping = true;
			break;
		case MotionEvent.ACTION_UP:
			// The direction comes from where the finger lifts compared with where it went down:
			// right crosses the row off, left brings it back.
			if (wiping) report(event.getX() > downX);
			wiping = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			wiping = false;
			break;
		}
		return wiping;
	}

	protected void report(boolean crossed) {
		ListView list = (ListView) findViewById(android.R.id.list);
		// Uses the down point, shifted into the list's own coordinates, so the row that was
		// touched is reported even if the finger ends over another row.
		int position = list.pointToPosition((int) downX - list.getLeft(), (int) downY - list.getTop());
		// Headers, footers and points off any row report nothing.
		if (position == AdapterView.INVALID_POSITION || position < list.getHeaderViewsCount()
				|| position >= list.getCount() - list.getFooterViewsCount()) return;
		for (OnCrossListener listener : listeners) {
			listener.onCross(position, crossed);
		}
	}
}
