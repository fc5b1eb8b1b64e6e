/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which is not to be had here. It
 * lets LocalMapActivity run: it keeps the calls LocalMapActivity makes and renders no map.
 */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomControls;

/**
 * Draws no tiles: it places each child at its point, on a flat projection around the centre that
 * halves in scale with each zoom level less.
 */
public class MapView extends ViewGroup {
	int zoom = 1;
	GeoPoint center = new GeoPoint(0, 0);
	private final MapController controller = new MapController(this);
	private ZoomControls zoomControls;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public View getZoomControls() {
		if (zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(new OnClickListener() {
				public void onClick(View v) {
					controller.setZoom(zoom + 1);
				}
			});
			zoomControls.setOnZoomOutClickListener(new OnClickListener() {
				public void onClick(View v) {
					controller.setZoom(Math.max(1, zoom - 1));
				}
			});
		}
		return zoomControls;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// pixels per micro-degree: 256 pixels span the world at zoom 0
		double scale = 256.0 * Math.pow(2, zoom) / 360e6;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Only the point is read: alignment is ignored and every child is placed
			// bottom-centre, whereas the add-on honours alignment.
			GeoPoint point = ((LayoutParams) child.getLayoutParams()).point;
			int x = (r - l) / 2 + (int) ((point.getLongitudeE6() - center.getLongitudeE6()) * scale);
			// Latitude maps linearly here, not through the Mercator projection the add-on uses, so
			// points far from the equator land elsewhere.
			int y = (b - t) / 2 - (int) ((point.getLatitudeE6() - center.getLatitudeE6()) * scale);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			// BOTTOM_CENTER: the point sits under the middle of the child's bottom edge
			child.layout(x - w / 2, y - h, x - w / 2 + w, y);
		}
	}

	/** Where a child stands on the map. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = 81;

		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
