/*
 * Backs recent-query search suggestions, recording past queries under this authority, which must
 * match the provider's manifest entry.
 */
package com.lordelio.util;

import android.content.SearchRecentSuggestionsProvider;

public class RecentProvider extends SearchRecentSuggestionsProvider {
	public final static String AUTHORITY = "com.lordelio.recent";
	public final static int MODE = DATABASE_MODE_QUERIES;
	
	public RecentProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
