/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which is not to be had here. It
 * lets LocalMapActivity run: it keeps the calls LocalMapActivity makes and renders no map.
 */
package com.google.android.maps;

import android.app.Activity;

/** The activity that hosts a MapView. */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();

	protected boolean isLocationDisplayed() {
		return false;
	}
}
