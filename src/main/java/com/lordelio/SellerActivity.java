/*
 * Shows one seller as a list: a first row for the seller's link, then three rows per location
 * (header, address, phone), with locations ordered by General.DistanceSort. The seller arrives as
 * a JSON string in EXTRA_TEXT, and a missing or unparsable extra falls back to an empty object.
 * SellerAdapter maps each position to a JSON object and a view type by arithmetic, and onItemClick
 * uses that same mapping to decide what to launch. Tapping the link opens the URL, an address
 * opens driving directions from the helper's coordinates, and a phone row opens the dialer.
 */
package com.lordelio;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordelio.util.General;
import com.lordelio.util.LocationHelper;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

public class SellerActivity extends ListActivity {

	public static final String TAG = SellerActivity.class.toString();
	
	/**
	 * Shown in a phone row whose number has fewer than two characters.
	 */
	public static final String NONE_AVAIL = "(none available)";
	
	
	protected LayoutInflater inflater = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gen_list);
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		/* Seller passed into this activity */
		JSONObject seller = null;
		try {
			String raw = getIntent().getStringExtra(Intent.EXTRA_TEXT);
			seller = new JSONObject(raw);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The empty-object fallback lets the opt* reads below run without null checks.
		if(seller == null) seller = new JSONObject();

		Resources res = getResources();
		TextView empty = (TextView) findViewById(android.R.id.empty);
		empty.setText("No locations found\nfor this seller.");
		
		/* Set title with seller name if available */
		String name = seller.optString("name", null);
		setTitle(res.getString(R.string.seller_title, name));
		
		/* Assign seller adapter to this ListView */
		SellerAdapter adapter = new SellerAdapter(seller);
		setListAdapter(adapter);
		
		/* Capture location for later use */
		final LocationHelper helper = General.getLocation(this);
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent;
				BaseAdapter adapter = (BaseAdapter) parent.getAdapter();
				JSONObject json = (JSONObject) adapter.getItem(position);
				
				// The row type decides which JSON field is read; header rows are disabled by the
				// adapter, so they do not come through here.
				switch(adapter.getItemViewType(position)) {
				case SellerAdapter.TYPE_LINK:
					// Position 0's item is the seller object itself, so its own "url" is opened.
					final String linkurl = json.optString("url");
					final Intent linkintent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(linkurl));
					startActivity(linkintent);
					break;
					
				case SellerAdapter.TYPE_ADDRESS:
					final String address = json.optString("address");
					// Coordinates in the US format whatever the device's locale, and the address
					// encoded so its reserved characters stay part of daddr.
					final String addressurl = String.format(Locale.US,
							"http://maps.google.com/maps?f=d&saddr=%f,%f&daddr=%s&hl=en",
							helper.getLat(), helper.getLon(), URLEncoder.encode(address));
					final Intent addressintent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(addressurl));
					startActivity(addressintent);
					break;
					
				case SellerAdapter.TYPE_PHONE:
					final String phone = json.optString("phone", "");
					// Numbers shorter than two characters count as absent, matching the NONE_AVAIL
					// text getView shows for them.
					if(phone != null && phone.length() >= 2) {
						intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phone));
						startActivity(intent);
					}
					break;
				}
				
				
			}
			
		});
	}
	
	
	/**
	 * Adapter to handle a simple seller, and all of its locations.
	 * 
	 * Contains four custom view types to handle the various seller details,
	 * including a link, header, address, and phone number.
	 */
	protected class SellerAdapter extends BaseAdapter {
		/* Types of views that we contain */
		public static final int TYPE_LINK    = 0;
		/**
		 * Types 1 to 3 come from ((position-1) % 3) + 1, so each location's rows run header,
		 * address, phone in that order.
		 */
		public static final int TYPE_HEADER  = 1;
		public static final int TYPE_ADDRESS = 2;
		public static final int TYPE_PHONE   = 3;
		
		protected JSONObject seller = null;
		/**
		 * Location i fills rows 3i+1 to 3i+3 in the list.
		 */
		protected JSONObject[] locations = null;
		
		public SellerAdapter(JSONObject seller) {
			this.seller = seller;
			
			locations = General.DistanceSort.sort(SellerActivity.this, seller.optJSONArray("locations"));
		}

		/**
		 * With 2 locations this gives 1 + 2 * 3 = 7 rows.
		 */
		public int getCount() {
			/* One link in front, and three lines for each location of the seller */
			return 1 + this.locations.length * 3;
		}

		public Object getItem(int position) {
			JSONObject item;
			if(position == 0) {
				item = this.seller;
			} else {
				// Position 5 gives (5 - 1) / 3 = 1, the second location; its type is (4 % 3) + 1 =
				// 2, an address row.
				int i = (position - 1) / 3;
				// An index out of range yields an empty object rather than throwing.
				item = (i >= 0 && i < locations.length) ? locations[i] : new JSONObject();
			}
			return item;
		}

		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			// Must match the four TYPE constants so the list only hands back a recycled view of
			// the same type, whose tag holds the child views laid out for that type.
			return 4;
		}
		
		@Override
		public int getItemViewType(int position) {
			return (position == 0) ? TYPE_LINK : ((position-1) % 3) + 1;
		}
		
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Headers are labels only, so taps on them are not delivered.
			return (getItemViewType(position) != TYPE_HEADER);
		}
		
		
		/**
		 * Get the <code>View</code> for a specific position,
		 * whether it is the seller link, a location header, address, or phone row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			/* Grab JSONObject for this item, as well as type */
			JSONObject item = (JSONObject) getItem(position);
			final int type = this.getItemViewType(position);
			
			switch(type) {
			case TYPE_LINK:
				if(convertView == null)
					convertView = inflater.inflate(R.layout.item_icon, null, false);
				
				TextView link = null;
				TextView hostname = null;
				// A null tag marks a freshly inflated view; the child views are looked up once and
				// kept in the tag so later binds skip findViewById.
				if(convertView.getTag() == null) {
					/* Apply ImageView drawable */
					ImageView icon = (ImageView) convertView.findViewById(android.R.id.icon);
					icon.setImageResource(android.R.drawable.ic_menu_compass);
					
					/* Assign two TextViews */
					link = (TextView) convertView.findViewById(android.R.id.text1);
					hostname = (TextView) convertView.findViewById(android.R.id.text2);
					hostname.setMaxLines(1);
					
					/* Save against non-null tag */
					convertView.setTag(new View[] { link, hostname });
				} else {
					/* Grab sub-view inside of convertView */
					View[] list = (View[]) convertView.getTag();
					link = (TextView) list[0];
					hostname = (TextView) list[1];
				}
				
				link.setText(R.string.seller_link_seller);
				
				try {
					// Shows just the authority of the seller URL, its host plus any port.
					hostname.setText(Uri.parse(item.optString("url")).getAuthority());
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				break;
				
			case TYPE_HEADER:
				if(convertView == null)
					convertView = inflater.inflate(R.layout.item_header, null, false);
				
				/* Generate the header text from seller/location data */
				TextView title;
				if(convertView.getTag() == null) {
					title = (TextView) convertView.findViewById(android.R.id.text1);
					convertView.setTag(title);
				} else {
					title = (TextView) convertView.getTag();
				}
				
				// 1-based location number: position 4 gives (3 / 3) + 1 = 2.
				int num = ((position-1) / 3) + 1;
				// Uses the location's own name, falling back to the seller's name.
				final String name = item.optString("name", seller.optString("name"));
				title.setText(String.format("%d. %s", num, name));
				
				break;
				
			case TYPE_ADDRESS:
				/* Trucking along, add location information */
				if(convertView == null)
					convertView = inflater.inflate(R.layout.item_icon, null, false);
				
				TextView address = null;
				TextView distance = null;
				TextView addresshint = null;
				if(convertView.getTag() == null) {
					/* Apply ImageView drawable */
					ImageView icon = (ImageView) convertView.findViewById(android.R.id.icon);
					icon.setImageResource(android.R.drawable.ic_menu_directions);
					
					/* Assign three TextViews */
					address = (TextView) convertView.findViewById(android.R.id.text1);
					distance = (TextView) convertView.findViewById(android.R.id.text2);
					addresshint = (TextView) convertView.findViewById(android.R.id.hint);
					// The same item_icon layout serves the link and phone rows too; only address
					// rows make the hint visible.
					addresshint.setVisibility(View.VISIBLE);
					
					/* Save against non-null tag */
					convertView.setTag(new View[] { address, distance, addresshint });
				} else {
					/* Grab sub-view inside of convertView */
					View[] list = (View[]) convertView.getTag();
					address = (TextView) list[0];
					distance = (TextView) list[1];
					addresshint = (TextView) list[2];
				}
				
				address.setText(R.string.seller_loc_driving);
				// Semicolons and the spaces around them become line breaks, so "1 Main St ;
				// Springfield" shows on two lines.
				distance.setText(item.optString("address").replaceAll("\\s*;\\s*", "\n"));
				
				// The distance text comes from General.formatDistance for this location object.
				addresshint.setText(addresshint.getResources().getString(R.string.seller_loc_distance, General.formatDistance(SellerActivity.this, item)));
				
				break;
				
			case TYPE_PHONE:
				/* We're in the phone number row, so display phone info */
				if(convertView == null)
					convertView = inflater.inflate(R.layout.item_icon, null, false);
				
				TextView phone = null;
				TextView phonehint = null;
				if(convertView.getTag() == null) {
					/* Apply ImageView drawable */
					ImageView icon = (ImageView) convertView.findViewById(android.R.id.icon);
					icon.setImageResource(android.R.drawable.ic_menu_call);
					
					/* Assign two TextViews */
					phone = (TextView) convertView.findViewById(android.R.id.text1);
					phonehint = (TextView) convertView.findViewById(android.R.id.text2);
					
					/* Save against non-null tag */
					convertView.setTag(new View[] { phone, phonehint });
				} else {
					/* Grab sub-view inside of convertView */
					View[] list = (View[]) convertView.getTag();
					phone = (TextView) list[0];
					phonehint = (TextView) list[1];
				}
				
				phone.setText(R.string.seller_loc_call);
				final String phonenum = item.optString("phone");
				// optString gives an empty string for a missing field, so this length test also
				// covers an absent number.
				if(phonenum == null || phonenum.length() < 2) {
					phonehint.setText(NONE_AVAIL);
				} else {
					phonehint.setText(phonenum);
				}
				
				break;
			}
			
			
			return convertView;
		}
		
	}
	
	
	
}
