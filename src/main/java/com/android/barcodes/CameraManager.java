/*
 * Keeps one process-wide instance, created by init and fetched by get, which returns null until
 * init has run. openDriver must come first: startPreview, stopPreview and both request methods do
 * nothing without a camera, and the request methods also need previewing. Each request is
 * one-shot: one frame or one focus pass answers it with one handler message, so callers must ask
 * again to keep going.
 */
package com.android.barcodes;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Owns the camera for the capture screen: opens it on a surface, runs the preview and hands single
 * preview frames and auto-focus results to handlers as messages.
 */
public final class CameraManager {
	private static final String TAG = "CameraManager";

	private static CameraManager cameraManager;

	private final Context context;
	private Camera camera;
	private Rect framingRect;
	private boolean previewing;

	public static void init(Context context) {
		// Later calls keep the first instance and its context.
		if (cameraManager == null) {
			cameraManager = new CameraManager(context);
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	private CameraManager(Context context) {
		this.context = context;
	}

	/** Opens the camera and shows its preview on the given surface. */
	public void openDriver(SurfaceHolder holder) {
		// A second call while the camera is open leaves it and its surface unchanged.
		if (camera == null) {
			camera = Camera.open();
			try {
				camera.setPreviewDisplay(holder);
			} catch (IOException e) {
				// The camera stays open even then, so closeDriver is still needed.
				Log.w(TAG, "preview display not set", e);
			}
		}
	}

	public void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			// A released camera is not previewing, so a later openDriver and startPreview start
			// cleanly.
			previewing = false;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			// Callbacks are cleared before stopping, so a frame request left pending does not fire
			// after the preview ends.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	/**
	 * Asks for the next preview frame. It arrives at the handler as the given message, with the
	 * NV21 bytes as obj and the frame's width and height as arg1 and arg2.
	 */
	public void requestPreviewFrame(final Handler handler, final int message) {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				public void onPreviewFrame(byte[] data, Camera camera) {
					// Read when the frame arrives, so the size matches the camera's current
					// preview size.
					Camera.Size size = camera.getParameters().getPreviewSize();
					handler.obtainMessage(message, size.width, size.height, data).sendToTarget();
				}
			});
		}
	}

	/** Starts one auto-focus pass; its outcome reaches the handler as the given message. */
	public void requestAutoFocus(final Handler handler, final int message) {
		if (camera != null && previewing) {
			camera.autoFocus(new Camera.AutoFocusCallback() {
				public void onAutoFocus(boolean success, Camera camera) {
					// The 1500 ms delay spaces the focus passes when the receiver asks for the
					// next one on this message; obj holds success as a Boolean.
					handler.sendMessageDelayed(handler.obtainMessage(message, success), 1500);
				}
			});
		}
	}

	/** The box, in screen pixels, in which the user is asked to hold the barcode. */
	public Rect getFramingRect() {
		// Computed from the display metrics on the first call and reused after that.
		if (framingRect == null) {
			DisplayMetrics screen = context.getResources().getDisplayMetrics();
			// The width is three quarters of the screen width, and the height is the smaller of
			// three quarters of the screen height and half that width: a 480x800 screen gives 360
			// wide and min(600, 180) = 180 high.
			int width = screen.widthPixels * 3 / 4, height = Math.min(screen.heightPixels * 3 / 4, width / 2);
			// Centres the box: the same screen gives left (480-360)/2 = 60 and top (800-180)/2 =
			// 310, so the box runs from (60, 310) to (420, 490).
			int left = (screen.widthPixels - width) / 2, top = (screen.heightPixels - height) / 2;
			framingRect = new Rect(left, top, left + width, top + height);
		}
		return framingRect;
	}
}
