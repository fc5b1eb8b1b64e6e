/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which is not to be had here. It
 * lets LocalMapActivity run: it keeps the calls LocalMapActivity makes and renders no map.
 */
package com.google.android.maps;

/** Moves a MapView: its zoom level and the point at its centre. */
public class MapController {
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	/**
	 * Unclamped here, unlike the add-on, which clamps the level.
	 */
	public int setZoom(int zoomLevel) {
		map.zoom = zoomLevel;
		map.requestLayout();
		return zoomLevel;
	}

	public void setCenter(GeoPoint point) {
		map.center = point;
		map.requestLayout();
	}
}
