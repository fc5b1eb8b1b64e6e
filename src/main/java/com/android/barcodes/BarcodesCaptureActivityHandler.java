/*
 * Drives the scan loop across two threads. The constructor starts a decode thread and the preview,
 * then restartPreviewAndDecode sets scanning and asks the camera for one frame, which arrives on
 * the decode thread. decode reads that frame and posts decode_succeeded or decode_failed back
 * here, and a failure asks for the next frame. Auto-focus loops the same way, requested again each
 * time its message returns. Both loops check scanning, so a read or quitSynchronously stops them
 * until restart_preview starts them again.
 */
package com.android.barcodes;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.lordelio.R;

/**
 * Runs a capture screen's scanning: starts the preview, sends preview frames to a decode thread
 * that reads them with ZXing, reports a read barcode to the activity and asks for the next frame
 * when a frame held none.
 */
public final class BarcodesCaptureActivityHandler extends Handler {

	private final BarcodesCaptureActivity activity;
	private final HandlerThread decodeThread;
	private final Handler decodeHandler;
	/**
	 * Used only on the decode thread, so it needs no locking; it is reset after every frame.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	/**
	 * Read and written only on this handler's own thread; the decode thread never touches it.
	 */
	private boolean scanning;

	/**
	 * @param decodeMode kept for the caller's form; every format that ZXing reads is decoded.
	 */
	public BarcodesCaptureActivityHandler(BarcodesCaptureActivity activity, String decodeMode) {
		this.activity = activity;
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		// Bound to the decode thread's looper, so the frames the camera sends to it are decoded
		// off this handler's thread.
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message message) {
				if (message.what == R.id.decode) {
					decode((byte[]) message.obj, message.arg1, message.arg2);
				}
			}
		};
		// The preview must be running before restartPreviewAndDecode, because the camera manager
		// ignores frame and focus requests while it is not previewing.
		CameraManager.get().startPreview();
		restartPreviewAndDecode();
	}

	/** On the decode thread: reads one NV21 frame and reports the outcome. */
	private void decode(byte[] data, int width, int height) {
		long start = SystemClock.uptimeMillis();
		Result result = null;
		try {
			// Covers the whole frame with no crop; only the first width*height bytes, the NV21
			// luminance plane, are read.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// no barcode in this frame
		} finally {
			// Clears what decodeWithState kept from this frame, so the next frame starts fresh
			// whether or not a barcode was found.
			reader.reset();
		}
		if (result != null) {
			// arg1 carries the decode time in milliseconds: a start at 1000 and an end at 1045
			// gives 45.
			obtainMessage(R.id.decode_succeeded, (int) (SystemClock.uptimeMillis() - start), 0, result).sendToTarget();
		} else {
			obtainMessage(R.id.decode_failed).sendToTarget();
		}
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.auto_focus) {
			// Each focus result arrives about 1500 ms after its pass, so focusing repeats at that
			// pace until a read stops the scan.
			if (scanning) CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
		} else if (message.what == R.id.restart_preview) {
			restartPreviewAndDecode();
		} else if (message.what == R.id.decode_succeeded) {
			// Cleared first, so a late focus or failed-frame message does nothing and the camera
			// stays idle while the activity handles the result.
			scanning = false;
			activity.handleDecode((Result) message.obj, message.arg1);
		} else if (message.what == R.id.decode_failed) {
			// Each failure pulls exactly one new frame, and only while scanning.
			if (scanning) CameraManager.get().requestPreviewFrame(decodeHandler, R.id.decode);
		}
	}

	/** Stops the preview and the decode thread, and drops the messages still waiting. */
	public void quitSynchronously() {
		scanning = false;
		CameraManager.get().stopPreview();
		// Quit comes before join so the loop ends and join can return; a decode already running
		// finishes first and may have posted its message here.
		decodeThread.quit();
		try {
			decodeThread.join();
		} catch (InterruptedException e) {
			// continue shutting down
		}
		// Removed after the join, so any message the decode thread posted while stopping is
		// dropped as well.
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
		removeMessages(R.id.restart_preview);
		removeMessages(R.id.auto_focus);
	}

	private void restartPreviewAndDecode() {
		scanning = true;
		CameraManager.get().requestPreviewFrame(decodeHandler, R.id.decode);
		CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
		activity.drawViewfinder();
	}
}
