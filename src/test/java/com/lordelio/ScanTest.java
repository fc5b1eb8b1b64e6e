/*
 * Runs the real scan pipeline under Robolectric: the shadow camera receives made-up NV21 frames,
 * the capture handler decodes them on its own thread, and each test waits for the screen's
 * response, whether a started activity, a dialog or a toast. openScanner supplies the preview
 * surface the platform would create so the camera opens, then reads the opened camera out of
 * CameraManager by reflection.
 */
package com.lordelio;

import static com.lordelio.UserActions.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Vibrator;
import android.view.SurfaceView;
import android.widget.TextView;

import com.android.barcodes.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.lordelio.backend.Backend;
import com.lordelio.util.ListDatabase;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
	static final String BOOK = "9780141439518";
	ActivityController<ScanActivity> screen;
	ScanActivity scan;
	Camera camera;
	Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = inKent();
	}

	/** Opens the scanner; the host's part, creating the preview surface, is done here. */
	void openScanner() {
		screen = Robolectric.buildActivity(ScanActivity.class).setup();
		scan = screen.get();
		SurfaceView preview = (SurfaceView) scan.findViewById(R.id.preview_view);
		scan.surfaceCreated(shadowOf(preview).getFakeSurfaceHolder());
		// The field is private; this camera's shadow is what delivers frames.
		camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
	}

	/** A 640x480 NV21 preview frame: white, with the EAN-13 barcode of the code drawn in black. */
	static byte[] frame(String code) throws Exception {
		// NV21 holds a full-size luminance plane followed by interleaved chroma at half width and
		// half height, so 640*480*3/2 = 460800 bytes.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		Arrays.fill(nv21, 0, 640 * 480, (byte) 0xff);
		// Chroma at the mid value 128 carries no colour, leaving a grey-scale image.
		Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
		if (code != null) {
			BitMatrix bars = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, 400, 200);
			for (int y = 0; y < 200; y++) {
				// A 400x200 barcode placed at (120, 140) is centred, since (640-400)/2 = 120 and
				// (480-200)/2 = 140; black bars set luminance to 0.
				for (int x = 0; x < 400; x++) if (bars.get(x, y)) nv21[(140 + y) * 640 + 120 + x] = 0;
			}
		}
		return nv21;
	}

	Intent scanned(String code) throws Exception {
		shadowOf(camera).invokePreviewCallback(frame(code));
		// A one-element array lets the lambda hand back the started intent.
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(scan).getNextStartedActivity()) != null);
		return started[0];
	}

	@Test
	public void scanOpensTheProductAndShowsTheResultPoints() throws Exception {
		openScanner();
		shadowOf(camera).invokePreviewCallback(frame(null));
		// a real camera hands a one-shot callback a single frame; the shadow keeps it, so drop it
		camera.setPreviewCallback(null);
		// Gives the decode thread time to fail on the blank frame; nothing should start.
		Thread.sleep(300);
		waitFor(() -> true);
		assertNull(shadowOf(scan).getNextStartedActivity());

		Intent product = scanned(BOOK);
		assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
		assertEquals("Pride and Prejudice", new JSONObject(product.getStringExtra(Intent.EXTRA_TEXT)).getString("title"));
		// A successful scan vibrates for 200 ms.
		assertEquals(200, shadowOf((Vibrator) scan.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		Canvas canvas = new Canvas();
		scan.findViewById(R.id.viewfinder_view).draw(canvas);
		// One circle for each result point; the reader gives two for this barcode.
		assertEquals(2, shadowOf(canvas).getCirclePaintHistoryCount());
	}

	@Test
	public void scanningGoesOnAfterAPause() throws Exception {
		openScanner();
		Throwable[] crash = new Throwable[1];
		// Records exceptions from any thread, the decode thread included, while the screen pauses
		// mid-lookup.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		synchronized (backend) { // the screen pauses while the lookup runs, as the product screen opens
			shadowOf(camera).invokePreviewCallback(frame(BOOK));
			waitFor(() -> dialog() != null);
			screen.pause();
		}
		waitFor(() -> shadowOf(scan).getNextStartedActivity() != null);
		Thread.sleep(300);
		// Cleared before asserting, so later code gets the default handling again.
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertNull(crash[0]);

		screen.resume(); // the preview surface stayed, so the camera opens again
		camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
		assertNotNull(camera);
		// Scanning works again, so the decode loop restarted with the reopened camera.
		assertEquals(ProductActivity.class.getName(), scanned(BOOK).getComponent().getClassName());
	}

	@Test
	public void buildModeAddsScansToTheChosenList() throws Exception {
		openScanner();
		clickMenu(scan, "Build mode");
		clickItem(dialog(), "Gift ideas");
		assertEquals("Build mode: each scanned item goes into Gift ideas", ((TextView) scan.findViewById(android.R.id.text1)).getText());
		shadowOf(camera).invokePreviewCallback(frame(BOOK));
		waitFor(() -> "Added Pride and Prejudice to Gift ideas".equals(ShadowToast.getTextOfLatestToast()));
		ListDatabase lists = new ListDatabase(scan);
		// Gift ideas had two seeded items, so three means the scan added one.
		assertEquals(3, lists.listCursor(lists.findList("Gift ideas")).getCount());
		// In build mode a scan adds to the list instead of opening the product.
		assertNull(shadowOf(scan).getNextStartedActivity());

		clickMenu(scan, "Scan mode");
		assertEquals(ProductActivity.class.getName(), scanned(BOOK).getComponent().getClassName());
	}

	@Test
	public void unknownCodeAsksForADescriptionThatLaterLookupsFind() throws Exception {
		String code = "4006381333931";
		for (String toast : new String[] { "Couldn't share your item description, please try again later", "Thanks for sharing your item description" }) {
			openScanner();
			shadowOf(camera).invokePreviewCallback(frame(code));
			waitFor(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(android.R.id.text1) != null);
			((TextView) dialog().findViewById(android.R.id.text1)).setText("Blue stapler");
			if (toast.startsWith("Couldn't")) System.setProperty("http.proxyPort", "1"); // the backend out of reach
			clickButton(dialog(), AlertDialog.BUTTON_POSITIVE);
			waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
			inKent();
		}

		openScanner();
		// After the second, successful pass, the lookup returns the description shared there.
		JSONObject found = new JSONObject(scanned(code).getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Blue stapler", found.getString("title"));
		assertTrue(found.getBoolean("upcdb"));
	}
}
