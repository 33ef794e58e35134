/*
 * Hosts the check-in list fragment beside a right-hand sliding menu and keeps the state that the
 * fragment, its adapter and the menu share: filter map, facets, filter-versus-grouping flag,
 * grouping parameter and the checked check-ins. The other classes read and write this state
 * through the getters and setters. A search intent delivered to the running activity is passed to
 * the fragment, which reloads its list.
 */
package com.obmenia.lenzofleet.ui.monitoring;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.CheckIn;
import com.obmenia.lenzofleet.core.domain.filter.Facet;
import com.obmenia.lenzofleet.ui.SlidingBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MonitoringListActivity extends SlidingBaseActivity {

    /**
     * Filter selection keyed by integer, read by the fragment only when it receives event 3; it
     * stays null until a setter is called.
     */
    private HashMap<Integer, List<Facet>> filterMap;
    /**
     * True when the side menu was opened from the filter item and false when opened from grouping;
     * the fragment's pager runs the grouping query only while this is false.
     */
    private boolean filter = false;
    private MonitoringListFragment fragment;
    private List<Facet> facets;
    private String group_param;

    private HashMap<Integer, List<Integer>> selected_items;

    /**
     * Check-ins whose boxes are ticked, changed in place by the adapter's listeners and read when
     * the map action builds its result; it starts empty rather than null.
     */
    private List<CheckIn> selectItems = new ArrayList<CheckIn>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.monitoring_acitivty_view);

        selected_items = new HashMap<Integer, List<Integer>>();
        // Needs setContentView first, since the fragment comes from the inflated layout under the
        // list id.
        fragment = (MonitoringListFragment) getSupportFragmentManager().findFragmentById(android.R.id.list);

        this.setRightMenuFragment(R.layout.filter_grouping_monitoring_fragment);
        getSlidingMenu().setTouchModeAbove(2);
        initActionBarOnBack();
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

    public String getGroup_param() {
        return group_param;
    }

    public void setGroup_param(String group_param) {
        this.group_param = group_param;
    }

    public List<Facet> getFacets() {
        return facets;
    }

    public void setFacets(List<Facet> facets) {
        this.facets = facets;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this search intent
        // instead of the launching one.
        setIntent(intent);
        handleIntent(intent);

    }

    private void handleIntent(Intent intent) {
        // Only search intents are handled; any other action is ignored.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            search(query);
        }
    }

    private void search(String search) {
        fragment.onSearch(search);
    }


    public HashMap<Integer, List<Integer>> getSelected_items() {
        return selected_items;
    }

    public void setSelected_items(HashMap<Integer, List<Integer>> selected_items) {
        this.selected_items = selected_items;
    }

    public List<CheckIn> getSelectItems() {
        return selectItems;
    }

    public void setSelectItems(List<CheckIn> selectItems) {
        this.selectItems = selectItems;
    }
}
