/*
 * Shared static helpers: HTTP fetching used by the activities and ImageCache, the savings total
 * kept in private preferences, JSON trimming and filtering, and formatting of times, prices and
 * distances. All distance work measures from one lazily built LocationHelper. The PriceSort and
 * DistanceSort comparators each sort an array first reduced by onlyObjects. The URL constants are
 * templates whose %s, %d and %f slots callers fill with String.format before passing the result to
 * fetchRaw.
 */
package com.lordelio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.lordelio.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Miscellaneous program-wide constant helper methods.
 */
public class General {
	public static final String TAG = General.class.toString();
	
	/**
	 * Sent as the User-Agent header on every fetchRaw request.
	 */
	public static final String USER_AGENT = "CE1.3";
	/**
	 * StartActivity compares the server's version number against this value to decide whether to
	 * offer an upgrade.
	 */
	public static final double VERSION = 1.3;
    
	/* bundle of urls used for fetching */
	public static final String URL_LOOKUP = "http://cdn.example/api/v2/lookup/?scanned=%s";
	public static final String URL_VERSION = "http://cdn.example/api/v2/version/";
	public static final String URL_SELLERS = "http://cdn.example/api/v2/sellers/?ean=%s&lat=%f&lon=%f&radius=%f";
	public static final String URL_LIBRARIES = "http://cdn.example/api/v2/libraries/?ean=%s&lat=%f&lon=%f&radius=%f";
	public static final String URL_ZIPCODE = "http://cdn.example/api/v2/zipcode/?zipcode=%d";
	public static final String URL_SEARCH = "http://cdn.example/api/v2/search/?query=%s&start=%d&number=%d";
	public static final String URL_SIMILAR = "http://cdn.example/api/v2/similar/?title=%s";
	public static final String URL_REVIEWS = "http://cdn.example/api/v2/reviews/?ean=%s&start=%d&number=%d";
	public static final String URL_CONTRIBUTE = "http://cdn.example/api/v2/contribute/?scanned=%s&description=%s";

	
	/**
	 * Copies each requested key; opt gives null for a key the source lacks, and putting null
	 * stores nothing, so absent keys are simply missing from the result, and a failing put is
	 * swallowed so only that key is skipped.
	 */
	public static JSONObject jsonSubset(JSONObject source, String[] keep) {
		JSONObject result = new JSONObject();
		for(String key : keep) {
			try {
				result.put(key, source.opt(key));
			} catch (Exception ex) {}
		}
		return result;
	}
	

	public static final String SAVED_MONEY = "saved";
	
	/**
	 * Stored as a float and widened to double on read; 0 when nothing has been written yet.
	 */
	public static double getSaved(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(SAVED_MONEY, Context.MODE_PRIVATE);
		return prefs.getFloat(SAVED_MONEY, 0);
	}
	
	/**
	 * Reads the current float, adds the increment narrowed to float and commits synchronously; a
	 * negative increment lowers the total, which StartActivity uses to reset it to zero.
	 */
	public static void incrementSaved(Context context, double increment) {
		final SharedPreferences prefs = context.getSharedPreferences(SAVED_MONEY, Context.MODE_PRIVATE);
		float current = prefs.getFloat(SAVED_MONEY, 0);
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putFloat(SAVED_MONEY, current + (float)increment);
		edit.commit();
	}

	
	/**
	 * Fetch a raw URL into a buffer and return.
	 */
	public static byte[] fetchRaw(String targeturl) throws Exception {
		// The body is copied in 1 KB chunks into an in-memory stream, so the whole response is
		// held in memory before it is returned.
		byte[] buffer = new byte[1024];

		URL url = new URL(targeturl);
		URLConnection connection = url.openConnection();
		// Both connecting and each read give up after 6 seconds with an exception that the caller
		// must handle.
		connection.setConnectTimeout(6000);
		connection.setReadTimeout(6000);
		connection.setRequestProperty("User-Agent", USER_AGENT);
		connection.connect();
		InputStream is = connection.getInputStream();
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			int bytesRead = 0;
			while((bytesRead = is.read(buffer)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
		} finally {
			// Closed even when reading fails, which releases the connection
			is.close();
		}
		os.flush();
		os.close();

		Log.d(TAG, String.format("finished fetching url=%s, length=%d", targeturl, os.size()));
		return os.toByteArray();
	}
	
	
	/**
	 * Format seconds time into friendly status string.
	 * @param res Resources to resolve status strings and format accordingly.
	 * @param unixTime Seconds in epoch time of last status.
	 * @return Formatted status string.
	 */
	public static String formatTime(Resources res, long unixTime) {
		// Counts whole minutes, then moves to a larger unit only when strictly over its limit: 60
		// minutes keeps lists_minutes and 61 gives 1 hour; 40 days ago gives 57600 minutes, 960
		// hours, 40 days, then 1 month by integer division.
		long now = (int)(System.currentTimeMillis() / 1000);
		int mins = (int)((now - unixTime) / 60);
		String nice = res.getString(R.string.lists_minutes, mins);

		if(mins > 60) 
		{
			int hours = mins / 60;
			nice = res.getString(R.string.lists_hours, hours);

			if(hours > 24)
			{
				int days = hours / 24;
				nice = res.getString(R.string.lists_days, days);

				if(days > 30)
				{
					int months = days / 30;
					nice = res.getString(R.string.lists_months, months);
				}

			}

		}

		return nice;
	}


	/** Formatting of price values in ui */
	public static final NumberFormat formatterPrice = new DecimalFormat("0.00");
	
	/**
	 * Format a price value with a dollar sign and exactly two decimal
	 * places. Rounds values beyond two decimal places.
	 * @param price Raw price string
	 * @return Formatted price string
	 */
	public static String formatPrice(String price) {
		// Null gives an empty string, and a non-numeric string throws NumberFormatException;
		// "3.456" becomes "$3.46" and "5" becomes "$5.00".
		String fprice;
		
		if(price == null) {
			fprice = "";
		} else {
			final double dprice = Double.parseDouble(price);
			fprice = "$" + formatterPrice.format(dprice);
		}
		
		return fprice;
	}

	
	/** Location helper that acts as a singleton across the application. */
	public static LocationHelper mHelper = null;
	/**
	 * Built from the first context passed and reused for every later call, whatever context those
	 * calls pass.
	 */
	public static LocationHelper getLocation(Context context) {
		if (mHelper == null) {
			mHelper = new LocationHelper(context);
		}
		return mHelper;
	}
	
	/** Formatting for distance values in ui */
	public static final NumberFormat formatterDistance = new DecimalFormat("0.0");

	public static String formatDistance(double dist) {
		// NaN marks an unknown distance and turns into null; otherwise one decimal place is kept,
		// so 2.36 becomes "2.4 miles".
		return (Double.isNaN(dist)) ? null : String.format("%s miles", formatterDistance.format(dist));
	}
	
	/**
	 * Find and format distance from user to location provided in a json.
	 * @param location Location with "lat" and "lon" fields within
	 * @return Distance string, or null if distance wasn't calculated.
	 */
	public static String formatDistance(Context context, JSONObject location) {
		double dist = distance(context, location);
		return formatDistance(dist);
	}
	
	public static double distance(Context context, JSONObject location) {
		// optDouble gives NaN when the field is missing or not numeric, so such a location yields
		// NaN and formatDistance returns null.
		double lat = location.optDouble("lat");
		double lon = location.optDouble("lon");
		
		double dist = Double.NaN;
		if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
			dist = distance(context, lat, lon);
		}
		
		return dist;
	}

	public static double distance(Context context, double lat2, double lon2) {
		LocationHelper helper = getLocation(context);
		double theta = helper.getLon() - lon2;
		// Spherical law of cosines: the cosine of the angle between the helper's current position
		// and the given point, then acos gives the angle, which is turned into degrees and scaled
		// by 60 * 1.1515 into the unit formatDistance labels miles.
		double dist = Math.sin(deg2rad(helper.getLat())) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(helper.getLat())) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
		dist = Math.acos(dist);
		dist = rad2deg(dist);
		dist = dist * 60 * 1.1515;
		return dist;
	}

	public static double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	public static double rad2deg(double rad) {
		return (rad * 180 / Math.PI);
	}

	
	/**
	 * Reduce concrete JSONArray to only pure JSONObject objects. Good for sorting and
	 * processing where no information is needed about the parent array.
	 */
	public static JSONObject[] onlyObjects(JSONArray list) {
		// A null array gives an empty array, and entries that are not objects are dropped with
		// order kept, so [{...}, 5, "x"] yields a single element.
		JSONObject[] result;
		if (list != null) {
			// dont know what type has in it, so try conversions before append
			List<JSONObject> objects = new LinkedList<JSONObject>();
			for(int j = 0; j < list.length(); j++) {
				JSONObject object = list.optJSONObject(j);
				if (object != null) objects.add(object);
			}
			result = objects.toArray(new JSONObject[0]);
		} else {
			result = new JSONObject[0];
		}
		return result;
	}
	
	/**
	 * Sorting implementation that takes JSONObjects compatible with those returned
	 * by the CE API. It ranks from lowest to highest value for the "price" key.
	 */
	public static class PriceSort implements Comparator<JSONObject> {
		public int compare(JSONObject arg0, JSONObject arg1) {
			// A missing price counts as "0" and sorts first; a non-numeric price throws
			// NumberFormatException out of Arrays.sort.
			double cents0 = Double.parseDouble(arg0.optString("price", "0")) * 100;
			double cents1 = Double.parseDouble(arg1.optString("price", "0")) * 100;
			return Double.compare(cents0, cents1);
		}
		
		public static JSONObject[] sort(JSONArray list) {
			// Sorts a new array, and the source JSONArray is left in its own order.
			JSONObject[] result = onlyObjects(list);
			Arrays.sort(result, new PriceSort());
			return result;
		}
	}
	
	public static class DistanceSort implements Comparator<JSONObject> {
		protected Context context;
		public DistanceSort(Context context) {
			this.context = context;
		}
		public int compare(JSONObject arg0, JSONObject arg1) {
			// Every comparison recomputes both distances from the helper's current position.
			double dist0 = distance(this.context, arg0) * 100;
			double dist1 = distance(this.context, arg1) * 100;
			// Double.compare keeps fractions of a hundredth, and puts places without coordinates (NaN) last
			return Double.compare(dist0, dist1);
		}

		public static JSONObject[] sort(Context context, JSONArray list) {
			JSONObject[] result = onlyObjects(list);
			Arrays.sort(result, new DistanceSort(context));
			return result;
		}
	}
	
}
