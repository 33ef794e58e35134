/*
 * Holds the monitoring map's filter state as plain fields with getters and setters. The map
 * fragment and the right sliding menu both run inside this activity, so they share one copy
 * through it. It also places the filter menu on the right and forwards search queries that arrive
 * as new intents to the map fragment.
 */
package com.obmenia.lenzofleet.ui.monitoring;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.filter.Facet;
import com.obmenia.lenzofleet.ui.SlidingBaseActivity;

import java.util.HashMap;
import java.util.List;

/**
 * Shared state between the map fragment and the sliding filter menu: the facets, the chosen
 * filter and the facet values ticked in the menu. Searches are handed to the map fragment.
 */
public class MonitoringMapActivity extends SlidingBaseActivity {

    /**
     * Null until setFilterMap is called, as is facets until setFacets; readers must allow for
     * null.
     */
    private HashMap<Integer, List<Facet>> filterMap;
    private boolean filter = false;
    private MonitoringMapFragment fragment;
    private List<Facet> facets;
    /**
     * Created empty in onCreate, so it is never null unless a caller stores null through the
     * setter.
     */
    private HashMap<Integer, List<Integer>> selected_items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.monitoring_map_activity_view);

        selected_items = new HashMap<Integer, List<Integer>>();
        // Looked up from the layout just inflated, so this must follow setContentView; onNewIntent
        // depends on it being set.
        fragment = (MonitoringMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_monitoring_map);

        this.setRightMenuFragment(R.layout.filter_monitor_map_fragment);
        // Drags move the map, so the menus open only from the action bar.
        getSlidingMenu().setTouchModeAbove(2);
        initActionBar(R.id.tvTitle, R.string.monitoring_map_header, true);
    }

    public HashMap<Integer, List<Facet>> getFilterMap() {
        return filterMap;
    }

    public void setFilterMap(HashMap<Integer, List<Facet>> filterMap) {
        this.filterMap = filterMap;
    }

    public boolean isFilter() {
        return filter;
    }

    public void setFilter(boolean filter) {
        this.filter = filter;
    }

    public List<Facet> getFacets() {
        return facets;
    }

    public void setFacets(List<Facet> facets) {
        this.facets = facets;
    }

    public HashMap<Integer, List<Integer>> getSelected_items() {
        return selected_items;
    }

    public void setSelected_items(HashMap<Integer, List<Integer>> selected_items) {
        this.selected_items = selected_items;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this search, not the launch
        // intent.
        setIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // Only search intents are forwarded; any other new intent just becomes the current
            // intent.
            fragment.onSearchAction(intent.getStringExtra(SearchManager.QUERY));
        }
    }
}
