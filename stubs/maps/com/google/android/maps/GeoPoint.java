/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which is not to be had here. It
 * lets LocalMapActivity run: it keeps the calls LocalMapActivity makes and renders no map.
 */
package com.google.android.maps;

/** A place in micro-degrees of latitude and longitude. */
public class GeoPoint {
	private final int latitudeE6, longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
