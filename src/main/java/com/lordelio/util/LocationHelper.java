/*
 * Supplies a latitude and longitude taken either from the device's location provider or from a
 * user-forced place, along with a search radius. The constructor loads the saved settings from
 * private shared preferences, seeds the live position from the best enabled provider's last known
 * fix, and registers for updates. getLat and getLon choose between the two positions using the
 * forced flag. Each setter writes its value back to the same preferences so it survives a restart.
 */
package com.lordelio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import org.json.JSONObject;

/* Helper class to find current geolocation */
public class LocationHelper implements LocationListener {
	public static final String PREF_FORCED = "forced";
	public static final String PREF_FORCED_LAT = "forcedlat";
	public static final String PREF_FORCED_LON = "forcedlon";
	public static final String PREF_FORCED_CODE = "forcedcode";
	public static final String PREF_RADIUS = "radius";
	
	protected SharedPreferences prefs = null;
	protected boolean forcedLocation = false;
	protected int forcedCode = 98032;
	/**
	 * Double.MIN_VALUE is the smallest positive double, not a negative one; it stays in place
	 * until a saved value or a location fix replaces it.
	 */
	protected double forcedLat = Double.MIN_VALUE;
	protected double forcedLon = Double.MIN_VALUE;
	
	protected LocationManager manager = null;
	protected double lat = Double.MIN_VALUE;
	protected double lon = Double.MIN_VALUE;
	
	protected double radius = 20.0;
	
	public LocationHelper(Context ctx) {
		prefs = ctx.getSharedPreferences("location_prefs", Context.MODE_PRIVATE);
		forcedLocation = prefs.getBoolean(PREF_FORCED, forcedLocation);
		// Coordinates are stored as floats, so values read back have float precision rather than
		// full double precision.
		forcedLat = prefs.getFloat(PREF_FORCED_LAT, (float) forcedLat);
		forcedLon = prefs.getFloat(PREF_FORCED_LON, (float) forcedLon);
		forcedCode = prefs.getInt(PREF_FORCED_CODE, forcedCode);
		radius = prefs.getFloat(PREF_RADIUS, (float) radius);
		
		manager = (LocationManager) ctx.
				getSystemService(Context.LOCATION_SERVICE);
		// Passing true limits the choice to enabled providers. When none is enabled, no fix is
		// read and no updates are registered, so lat and lon keep their initial values.
		String provider = manager.getBestProvider(new Criteria(), true);
		
		if (provider != null) {
			onLocationChanged(manager.getLastKnownLocation(provider));
			// Asks for updates at most about every 15 minutes (15*60*1000 = 900000 ms), with no
			// minimum distance.
			manager.requestLocationUpdates(provider, 15*60*1000, 0f, this);
		}
	}
	
	public double getLat() {
		// While forced mode is on, the forced place is returned even after a live fix has arrived.
		return forcedLocation ? forcedLat : lat;
	}
	
	public double getLon() {
		return forcedLocation ? forcedLon : lon;
	}
	
	public double getRadius() {
		return radius;
	}
	
	public int getForcedCode() {
		return forcedCode;
	}
	
	/**
	 * Failures are only logged. The forced place and preferences change only after both coordinates
	 * have parsed.
	 */
	public void setForcedCode(int code) {
		try {
			// Formats the code into General.URL_ZIPCODE and expects the response to be a JSON
			// object with numeric lat and lon fields.
			String fetchurl = String.format(General.URL_ZIPCODE, code);
			byte[] fetch = General.fetchRaw(fetchurl);
			JSONObject fromJson = new JSONObject(new String(fetch));
			
			double lat = fromJson.getDouble("lat");
			forcedLon = fromJson.getDouble("lon");
			forcedLat = lat;
			forcedCode = code;
			
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt(PREF_FORCED_CODE, code);
			edit.putFloat(PREF_FORCED_LAT, (float) forcedLat);
			edit.putFloat(PREF_FORCED_LON, (float) forcedLon);
			edit.commit();
		} catch (Exception e) { 
			e.printStackTrace();
		}
	}
	
	public void setForced(boolean forced) {
		// Only the flag changes; the forced coordinates stay as setForcedCode last stored them.
		forcedLocation = forced;
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(PREF_FORCED, forced);
		edit.commit();
	}
	
	public void setRadius(double r) {
		radius = r;
		SharedPreferences.Editor edit = prefs.edit();
		edit.putFloat(PREF_RADIUS, (float) r);
		edit.commit();
	}
	
	@Override
	public void onLocationChanged(Location loc) {
		// getLastKnownLocation can return null, and the constructor passes it straight in; the
		// check keeps the previous coordinates in that case.
		if (loc != null) {
			lat = loc.getLatitude();
			lon = loc.getLongitude();
		}
	}

	@Override
	public void onProviderDisabled(String provider) { }

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }
}
