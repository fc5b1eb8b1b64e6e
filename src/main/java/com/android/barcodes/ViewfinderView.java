/*
 * Every draw asks the camera manager for the framing box, so CameraManager.init must have run
 * first. The mask, border and laser all use that box in screen pixels and one shared Paint, and
 * each step sets the colour and style before it draws. Result points come from drawResultPoints
 * and stay until drawViewfinder clears them; both ask for a redraw.
 */
package com.android.barcodes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.lordelio.R;

/**
 * Drawn over the camera preview: darkens all but the framing box, outlines the box, runs a laser
 * line across it and marks the points of the last barcode read.
 */
public final class ViewfinderView extends View {
	/** Preview frames are this size; result points are scaled from it to the view. */
	private static final float FRAME_WIDTH = 640, FRAME_HEIGHT = 480;

	private final Paint paint = new Paint();
	ResultPoint[] resultPoints;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onDraw(Canvas canvas) {
		Rect frame = CameraManager.get().getFramingRect();
		int width = getWidth(), height = getHeight();

		paint.setColor(getResources().getColor(R.color.viewfinder_mask));
		// Four bands cover everything outside the box: full-width strips above and below it, plus
		// strips left and right of it between its top and bottom, so no area is darkened twice.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		paint.setColor(getResources().getColor(R.color.viewfinder_frame));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		canvas.drawRect(frame, paint);
		// Set back to fill, because the laser and the result dots share this paint.
		paint.setStyle(Paint.Style.FILL);

		paint.setColor(getResources().getColor(R.color.viewfinder_laser));
		int middle = frame.height() / 2 + frame.top;
		// A three-pixel band through the middle: with a box top of 310 and a height of 180 the
		// middle is 400, giving rows 399 to 402 just inside the border.
		canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, paint);

		if (resultPoints != null) {
			paint.setColor(getResources().getColor(R.color.result_points));
			for (ResultPoint point : resultPoints) {
				// Scales from the 640x480 frame to the view: a point at (320, 240) on a 480x800
				// view lands at (240, 400).
				canvas.drawCircle(point.getX() * width / FRAME_WIDTH, point.getY() * height / FRAME_HEIGHT, 6, paint);
			}
		}
	}

	/** Clears the last result and redraws the viewfinder for a new scan. */
	public void drawViewfinder() {
		resultPoints = null;
		invalidate();
	}

	/** Marks the points where a barcode was found. */
	public void drawResultPoints(ResultPoint[] points) {
		resultPoints = points;
		invalidate();
	}
}
