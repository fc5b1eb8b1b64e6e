/*
 * Downloads images through General.fetchRaw, decodes them, crops a uniform border and keeps the
 * results in a static map of soft references keyed by a name the caller picks. The garbage
 * collector can clear those entries under memory pressure, and the next request for that name then
 * downloads again.
 */
package com.lordelio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class ImageCache {
	public static final String TAG = ImageCache.class.toString();

	/** Memory cache for images so subsequent requests are faster */
	public static Map<String, SoftReference<Bitmap>> memcache = new HashMap<String, SoftReference<Bitmap>>();

	/**
	 * Walks the middle row inward from both sides and the middle column from top and bottom; the
	 * first pixel on either side with a channel under 239 sets one crop depth, removed equally
	 * from both sides, so a 100-wide image with 10 background columns on the left and 5 on the
	 * right hits at x=5 and keeps width 90.
	 */
	public static Bitmap trimInto(Bitmap source) {
		int width = source.getWidth();
		int height = source.getHeight();

		final int THRESH = 0;
		int xedge = 0;
		for (int x = THRESH; x < width / 2; x++) {
			int pixelLeft = source.getPixel(x, height / 2);
			int pixelRight = source.getPixel(width - x - 1, height / 2);

			int redLeft = Color.red(pixelLeft);
			int redRight = Color.red(pixelRight);

			int greenLeft = Color.green(pixelLeft);
			int greenRight = Color.green(pixelRight);

			int blueLeft = Color.blue(pixelLeft);
			int blueRight = Color.blue(pixelRight);

			boolean lefthit = redLeft < 239 || greenLeft < 239 || blueLeft < 239;
			boolean righthit = redRight < 239 || greenRight < 239
					|| blueRight < 239;

			if (lefthit || righthit) {
				xedge = x;
				break;
			}
		}

		int yedge = 0;
		for (int y = 0; y < height / 2; y++) {
			int pixelTop = source.getPixel(width / 2, y);
			int pixelBottom = source.getPixel(width / 2, height - y - 1);

			int redTop = Color.red(pixelTop);
			int redBottom = Color.red(pixelBottom);

			int greenTop = Color.green(pixelTop);
			int greenBottom = Color.green(pixelBottom);

			int blueTop = Color.blue(pixelTop);
			int blueBottom = Color.blue(pixelBottom);

			boolean tophit = redTop < 239 || greenTop < 239 || blueTop < 239;
			boolean bottomhit = redBottom < 239 || greenBottom < 239
					|| blueBottom < 239;

			if (tophit || bottomhit) {
				yedge = y;
				break;
			}
		}

		// An axis with no hit, or a hit at the very edge, keeps depth 0; when cropping happens the
		// passed bitmap is recycled, so callers must use only the returned one.
		if (xedge > 0 || yedge > 0) {
			Bitmap cropped = Bitmap.createBitmap(source, xedge, yedge, width - xedge * 2, height - yedge * 2);
			source.recycle();
			source = cropped;
		}

		return source;
	}

	public static Bitmap fetchBitmap(Context context, String url, String cachename) {

		Bitmap bitmap = null;
		try {
			// The soft reference may already be cleared, in which case get returns null and the
			// image is downloaded again below.
			if (memcache.containsKey(cachename)) {
				bitmap = memcache.get(cachename).get();
			}
			if (bitmap == null) {
				byte[] raw = General.fetchRaw(url);
				// decodeByteArray returns null for bytes it cannot decode, so trimInto then
				// throws, the catch below returns null, and nothing is cached.
				bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length);
				bitmap = trimInto(bitmap);
				
				memcache.remove(cachename);
				memcache.put(cachename, new SoftReference<Bitmap>(bitmap));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * Uncached and untrimmed variant that returns null on any fetch or decode failure.
	 */
	public static Bitmap fetchBitmap(String url) {
		Bitmap bitmap = null;
		try {
			byte[] raw = General.fetchRaw(url);
			bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bitmap;
	}

}
