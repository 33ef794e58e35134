/*
 * Stores recent search queries and serves them as suggestions; the provider and its static helpers
 * share one authority and mode, so they use the same history.
 */
package com.obmenia.lenzofleet.ui;

import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
import android.provider.SearchRecentSuggestions;

public class SearchSuggestionsProvider extends SearchRecentSuggestionsProvider{
    private final static String AUTHORITY = "com.obmenia.lenzofleet.search.recent.project";
    /**
     * DATABASE_MODE_QUERIES stores only the query text, which is why save passes null as the
     * second line.
     */
    private final static int MODE = DATABASE_MODE_QUERIES;
    public SearchSuggestionsProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }

    public static void save(Context context, String query){
        suggestions(context).saveRecentQuery(query, null);
    }

    public static void clear(Context context){
        suggestions(context).clearHistory();
    }

    /**
     * A new helper is built on each call with the provider's authority and mode.
     */
    private static SearchRecentSuggestions suggestions(Context context){
        return new SearchRecentSuggestions(context,
                SearchSuggestionsProvider.AUTHORITY, SearchSuggestionsProvider.MODE);
    }
}
