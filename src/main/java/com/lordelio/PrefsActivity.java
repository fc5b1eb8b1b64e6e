/*
 * Preference screen for overriding the device location with a zip code and for setting a search
 * radius. Each change to those keys is parsed and pushed into the LocationHelper from
 * General.getLocation. The matching entry's summary is then refreshed from the helper, so the
 * summaries show the helper's values rather than the stored strings.
 */
package com.lordelio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.lordelio.util.General;
import com.lordelio.util.LocationHelper;

public class PrefsActivity 
	extends PreferenceActivity
	implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * These keys must match the preference keys in R.xml.preferences; onCreate casts the
	 * preferences it finds under them to the field types below.
	 */
	public static final String LOCATION_OVERRIDE = "location_override";
	public static final String LOCATION_ZIPCODE = "location_zipcode";
	public static final String RADIUS = "radius";
	
	protected LocationHelper helper = null;
	protected SharedPreferences prefs;
	protected CheckBoxPreference location_override;
	protected EditTextPreference location_zipcode;
	protected EditTextPreference radius;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.preferences);
		
        this.helper = General.getLocation(this);

        PreferenceScreen root = this.getPreferenceScreen();
        this.prefs = root.getSharedPreferences();
        this.prefs.registerOnSharedPreferenceChangeListener(this);
        
        this.location_override = (CheckBoxPreference) root.findPreference(LOCATION_OVERRIDE);
        this.location_zipcode = (EditTextPreference) root.findPreference(LOCATION_ZIPCODE);
        this.radius = (EditTextPreference) root.findPreference(RADIUS);
        
    	this.location_zipcode.getEditText().setSingleLine();
    	this.radius.getEditText().setSingleLine();
    	
    	// Summaries are filled from the helper, so they show its values before any edit has
    	// happened.
    	this.location_zipcode.setSummary(Integer.toString(helper.getForcedCode()));
    	this.radius.setSummary(General.formatDistance(helper.getRadius()));
	}
	
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	    if (key.equals(LOCATION_OVERRIDE)) {
	    	// The helper's forced flag follows the checkbox; when it is turned on, the stored zip
	    	// code is parsed and applied too, while turning it off leaves the code untouched.
	    	this.helper.setForced(this.location_override.isChecked());
	    	if(this.location_override.isChecked()) {
	    		try {
	    			String zipcode_raw = prefs.getString(LOCATION_ZIPCODE, "98032");
	    			int zipcode = Integer.parseInt(zipcode_raw);
	    			this.helper.setForcedCode(zipcode);
	    		} catch(Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
	    }
	    
	    if (key.equals(LOCATION_ZIPCODE)) {
	    	try {
	    		String zipcode_raw = prefs.getString(LOCATION_ZIPCODE, "98032");
	    		int zipcode = Integer.parseInt(zipcode_raw);
	    		this.helper.setForcedCode(zipcode);
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    	}
	    	// The summary reads back from the helper, so after a failed parse it shows the last
	    	// valid code, not the typed text.
	    	this.location_zipcode.setSummary(Integer.toString(this.helper.getForcedCode()));
	    }
	    
	    if (key.equals(RADIUS)) {
	    	try {
	    		String radius_raw = prefs.getString(RADIUS, "20");
	    		// The radius accepts decimals such as "12.5"; when the key is absent, the default
	    		// "20" is used.
	    		double radius = Double.parseDouble(radius_raw);
	    		this.helper.setRadius(radius);
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    	}
	    	this.radius.setSummary(General.formatDistance(this.helper.getRadius()));
	    }
	}

}
