package com.lordelio.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.lordelio.R;

import java.util.LinkedHashMap;
import java.util.Map;

/* Lets you create a list of adapters that has separate section headers for each,
 * with the ability to remove sections */
public class SeparatedListAdapter extends BaseAdapter {
	
	/**
	 * A LinkedHashMap keeps sections in insertion order, which must match the order in headers,
	 * because header views are looked up by section index. Section names must be unique: adding a
	 * name twice adds a second header but replaces the map entry.
	 */
	protected final Map<String,Adapter> sections = new LinkedHashMap<String,Adapter>();
	protected String failSection = null;
	protected Adapter failAdapter = null;
	
	protected final ArrayAdapter<String> headers;
	protected final static int TYPE_SECTION_HEADER = 0;
	
	public SeparatedListAdapter(Context context) {
		headers = new ArrayAdapter<String>(context, R.layout.item_header);
	}
	
	/* Defines a 'fail-safe' section that is automatically created if the list is emptied */
	public synchronized void setFailsafe(String section, Adapter adapter) {
		failSection = section;
		failAdapter = adapter;
	}
	
	public synchronized void addSection(String section, Adapter adapter) {
		headers.add(section);
		sections.put(section, adapter);
	}
	
	public synchronized void removeSection(String section) {
		headers.remove(section);
		sections.remove(section);
		
		// Once the last section is removed and a failsafe is set, the failsafe section is added
		// back so the list never ends up without a section.
		if (headers.getCount() == 0 && failSection != null) {
			addSection(failSection, failAdapter);
		}
	}
	
	@Override
	public synchronized Object getItem(int position) {
		// Each section takes one header row plus its items. With sections of 2 and 3 items,
		// positions 0 and 3 are headers, 1–2 are the first section's items and 4–6 the second's.
		// Positions past the end return null.
		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;
			
			if (position == 0) return section;
			if (position < size) return adapter.getItem(position - 1);
			
			// otherwise jump into the next section
			position -= size;
		}
		
		return null;
	}
	
	@Override
	public synchronized int getCount() {
		// total together all sections, plus one for each section header
		int total = 0;
		for (Adapter adapter : this.sections.values())
			total += adapter.getCount() + 1;
		
		return total;
	}
	
	/* One view type for all headers, plus the view types of every section. */
	@Override 
	public synchronized int getViewTypeCount() {
		// assume that headers count for 1, then
        // each section count for sub-section view types
        int total = 1;                                                                                        
        // Gives each section its own block of type ids after header type 0. For example, sections
        // with 1 and 2 types give 4 types in total.
        for(Adapter adapter : this.sections.values())
            total += adapter.getViewTypeCount();
        return total;
	}
	
	@Override
	public synchronized int getItemViewType(int position) {
		// Type ids start at 1 because 0 is reserved for headers, so the second section's type 0
		// becomes 1 plus the first section's type count.
		int type = 1;
		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;
			
			// check if position is inside this section
			if (position == 0) return TYPE_SECTION_HEADER;
			if (position < size) return type + adapter.getItemViewType(position - 1);
			
			// otherwise jump into the next section
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return -1;
	}
	
	public boolean areAllItemsEnabled() { return false; }
	
	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be selected. Out-of-range positions give -1 and so count as enabled.
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}
	
	public synchronized String getSection(int position) {
		int snum = 0;
		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;
			// Returns the section title for its header row and for every item inside it.
			if (position < size) return headers.getItem(snum); 
			
			position -= size;
			snum++;
		}
		
		return null;
	}
	
	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent) {
		int snum = 0;
		for (Object section : this.sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;
			
			// if the position falls within this section
			if (position == 0) return headers.getView(snum, convertView, parent);
			if (position < size) return adapter.getView(position - 1, convertView, parent);
			
			position -= size;
			snum++;
		}
		
		return null;
	}
	
	@Override
	public long getItemId(int position) { return position; }

}
