/*
 * Shows a map centred on the current location, with one tappable marker for each seller location
 * in a JSON array passed as the launching intent's EXTRA_TEXT. onCreate parses the array and turns
 * each location's lat/lon into a GeoPoint through convertLocation. It then inflates a marker laid
 * out at that point and adds the markers to the map in the order LatitudeSort gives. Tapping a
 * marker opens SellerActivity with that seller narrowed to the one tapped location.
 */
package com.lordelio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordelio.util.General;
import com.lordelio.util.LocationHelper;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalMapActivity extends MapActivity {

	protected LayoutInflater inflater = null;
	protected JSONArray sellers = null;
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected boolean isLocationDisplayed() {
		return false;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_localmap);
        this.inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        this.setTitle(R.string.overview_title);
        
        try {
        	// Inflate JSONArray 
        	String raw = this.getIntent().getStringExtra(Intent.EXTRA_TEXT);
			// If the extra cannot be parsed, sellers stays null and the map shows no markers.
			sellers = new JSONArray(raw);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        // Setup Google Map view
        MapView googleMap = (MapView) this.findViewById(android.R.id.summary);    
        
        MapController mc = googleMap.getController();
        // The map starts at zoom 12, centred on the location from General.getLocation rather than
        // on the sellers' points.
        mc.setZoom(12);
        LocationHelper lh = General.getLocation(this);
        mc.setCenter(this.convertLocation(lh.getLat(), lh.getLon()));
        
        ViewGroup zoombox = (ViewGroup)this.findViewById(android.R.id.input);
        View zoom = googleMap.getZoomControls();
        // The map's zoom controls are moved into the container the layout gives the id
        // android.R.id.input.
        zoombox.addView(zoom);
        
        // Add all the points to the map
        int minlat = Integer.MAX_VALUE;
        int maxlat = Integer.MIN_VALUE;
        
        int minlon = Integer.MAX_VALUE;
        int maxlon = Integer.MIN_VALUE;
        
        List<View> points = new LinkedList<View>();
        
        if(sellers != null) {
        	for(int i=0; i < sellers.length(); i++) {
        		JSONObject seller = sellers.optJSONObject(i);
        		// Entries that are not objects, and sellers without a locations array, are skipped
        		// instead of failing the whole list.
        		if(seller == null) continue;
        		final String sellername = seller.optString("name", null);
        		final String sellerprice = General.formatPrice(seller.optString("price", null));
        		
        		// Extract location
        		JSONArray locations = seller.optJSONArray("locations");
        		if(locations == null) continue;
        		for(int j=0; j < locations.length(); j++) {
        			final JSONObject location = locations.optJSONObject(j);
        			if(location == null) continue;

        			// optDouble returns NaN for a missing key, and NaN cast to int becomes 0, so
        			// such a location lands at 0 latitude or longitude.
        			double lat = location.optDouble("lat");
        			double lon = location.optDouble("lon");

        			GeoPoint geopoint = this.convertLocation(lat, lon);
        			minlat = Math.min(minlat, geopoint.getLatitudeE6());
        			maxlat = Math.max(maxlat, geopoint.getLatitudeE6());
        			minlon = Math.min(minlon, geopoint.getLongitudeE6());
        			maxlon = Math.max(maxlon, geopoint.getLongitudeE6());

        			// The marker is inflated with the map as parent but not attached, so the
        			// MapView layout params below apply; it is attached only after sorting.
        			View point = inflater.inflate(R.layout.map_point, googleMap, false);
        			// BOTTOM_CENTER anchors the marker's bottom centre on the geopoint, so the
        			// marker sits above its spot.
        			MapView.LayoutParams params = new MapView.LayoutParams(
        		        	MapView.LayoutParams.WRAP_CONTENT, 
        		            MapView.LayoutParams.WRAP_CONTENT, 
        		            geopoint,
        		            MapView.LayoutParams.BOTTOM_CENTER);
        			point.setLayoutParams(params);
        			
        			TextView text1 = (TextView)point.findViewById(android.R.id.text1);
        			text1.setText(sellername);
        			
        			TextView text2 = (TextView)point.findViewById(android.R.id.text2);
        			text2.setText(sellerprice);
        			
        			point.setFocusable(true);
        			point.setClickable(true);
        			point.setOnClickListener(new View.OnClickListener() {
        				public void onClick(View v) {
        					try {
        						// Build small subset of seller
        						JSONObject subset = General.jsonSubset(seller, new String[] { "url", "name", "price" });
        						JSONArray specific = new JSONArray();
        						specific.put(location);
        						subset.put("locations", specific);
        						
        						Intent intent = new Intent(LocalMapActivity.this, SellerActivity.class);
								intent.putExtra(Intent.EXTRA_TEXT, subset.toString());
        						LocalMapActivity.this.startActivity(intent);
        					} catch (JSONException e) {
        						e.printStackTrace();
        					}
        				}
        			});
        				
        			points.add(point);
        		}
        	}
        	
        	// Add points from north to south so southern ones draw on top
        	View[] pointlist = points.toArray(new View[0]);
        	// Views added later draw over earlier ones, so sorting by descending latitude adds the
        	// northern markers first.
        	Arrays.sort(pointlist, new LatitudeSort());
        	
        	for(View p : pointlist)
        		googleMap.addView(p);
        }

    }
    
    /**
     * Converts degrees to the microdegree integers GeoPoint uses; the cast truncates toward zero,
     * e.g. 47.5 and -122.25 give 47500000 and -122250000.
     */
    public GeoPoint convertLocation(double latdouble, double londouble) {
    	return new GeoPoint(
    			(int)(latdouble * 1E6), 
    			(int)(londouble * 1E6));
    }
    
    /**
     * Orders marker views by the latitude in their MapView.LayoutParams, highest first; each view
     * must carry such params with a point, or the casts fail.
     */
    public class LatitudeSort implements Comparator<View> {
		@Override
		public int compare(View arg0, View arg1) {
			MapView.LayoutParams lp0 = (MapView.LayoutParams) arg0.getLayoutParams();
			MapView.LayoutParams lp1 = (MapView.LayoutParams) arg1.getLayoutParams();
			
			int lat0 = lp0.point.getLatitudeE6();
			int lat1 = lp1.point.getLatitudeE6();
			
			// Descending order: lat0 = 47000000 and lat1 = 45000000 give -2000000, so the northern
			// view sorts first; latitudes span at most 180000000 microdegrees, so the subtraction
			// cannot overflow.
			return lat1 - lat0;
		}
    }
    
}
