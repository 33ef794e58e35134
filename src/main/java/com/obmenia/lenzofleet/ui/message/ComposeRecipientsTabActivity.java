/*
 * Lets the user pick message recipients on two pages and returns the picks to the caller. Page 0
 * lists candidate users and page 1 shows those chosen so far. Chosen users build up in
 * selected_items, which starts with any users passed in under "user_ids". Each time page 1 opens,
 * the list page's selections are merged into it by id. Search, the filter side menu and
 * clearAllFilter change the public filter fields and the fragment code, then reload the list page.
 * Done merges both sources by id and sends them back with RESULT_OK under the same "user_ids" key.
 */
package com.obmenia.lenzofleet.ui.message;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.BaseItem;
import com.obmenia.lenzofleet.core.domain.User;
import com.obmenia.lenzofleet.core.domain.filter.Facet;
import com.obmenia.lenzofleet.ui.SlidingBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ComposeRecipientsTabActivity extends SlidingBaseActivity {

    /**
     * Built in onCreate; per the adapter's order, recipientsFragment is page 0 and
     * selectedRecipientsFragment is page 1.
     */
    public ComposeTabAdapter tabAdapter;
    /**
     * Filter maps keyed by string; clearAllFilter replaces all three with new empty maps.
     */
    public HashMap<String, List<Facet>> promotersFilter;
    public HashMap<String, List<Facet>> customersFilter;
    public HashMap<String, List<Facet>> employeesFilter;

    /**
     * Users chosen so far, seeded from the incoming extra and grown only by id-checked merges of
     * the list page's selections.
     */
    public List<User> selected_items;
    /**
     * Rebuilt on each Done, keyed by the user id as a String so each id appears once.
     */
    private HashMap<String, User> final_selected;
    public String selected_facet_code;
    public List<Facet> selected_facet_list;
    public List<BaseItem> projects;
    public List<BaseItem> cities;
    public List<BaseItem> channels;
    public List<BaseItem> locations;
    /**
     * -1 after clearing filters or an empty search, 10 for a text search, otherwise the value
     * given to closedMenuRefreshList; it is always set before the list page is reloaded.
     */
    public int fragment;
    public List<User> from_activity_ids;

    private com.obmenia.lenzofleet.widget.ViewPager viewPager;
    private ViewPager.SimpleOnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            // Keeps the highlighted action bar tab matched to the page shown.
            getSupportActionBar().setSelectedNavigationItem(position);
            if (position == 1) {

                if (tabAdapter.recipientsFragment.adapter.getSelectedItems().size() > 0) {
                    // New users go into a separate list so selected_items is not changed while the
                    // inner loop walks it. Example: selected ids 3,5 and list selections 5,7 add
                    // only 7, giving 3,5,7.
                    List<User> users = new ArrayList<>();
                    for (User user : tabAdapter.recipientsFragment.adapter.getSelectedItems()) {
                        boolean inside = false;
                        for (User selected_user : selected_items) {
                            if (selected_user.getId() == user.getId()) {
                                inside = true;
                            }
                        }
                        if (!inside) {
                            users.add(user);
                        }
                    }
                    selected_items.addAll(users);
                }
                // Redraws page 1 so it shows the merged list.
                tabAdapter.selectedRecipientsFragment.forceRefresh();
            } else if (position == 0) {
                // Back on page 0, redraw the list so its selection marks are current.
                tabAdapter.recipientsFragment.adapter.notifyDataSetChanged();
            }
        }
    };
    private ActionBar.TabListener tabListener = new ActionBar.TabListener() {
        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Passes the tab's index to the pager.
            viewPager.setItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_tabs_view);

        viewPager = (com.obmenia.lenzofleet.widget.ViewPager) findViewById(R.id.pager);
        viewPager.setOnPageChangeListener(onPageChangeListener);
        // Page changes are driven from the tabs rather than by swiping.
        viewPager.setPagingEnabled(false);

        projects = new ArrayList<>();
        cities = new ArrayList<>();
        channels = new ArrayList<>();
        locations = new ArrayList<>();
        promotersFilter = new HashMap<>();
        customersFilter = new HashMap<>();
        employeesFilter = new HashMap<>();

        selected_facet_list = new ArrayList<>();
        selected_items = new ArrayList<>();
        final_selected = new HashMap<>();

        if (getIntent().hasExtra("user_ids")) {
            // The same key is used for the result on Done, so an earlier selection can be passed
            // back in for further editing.
            from_activity_ids = (ArrayList<User>) getIntent().getSerializableExtra("user_ids");
        }
        // With no extra, or a null value, start empty so the addAll below still works.
        if (from_activity_ids == null)
            from_activity_ids = new ArrayList<>();

        selected_items.addAll(from_activity_ids);

        FragmentManager fm = getSupportFragmentManager();
        // The adapter creates both fragments up front, so they can be reached through tabAdapter
        // right away.
        tabAdapter = new ComposeTabAdapter(fm);
        viewPager.setAdapter(tabAdapter);

        setRightMenuFragment(R.layout.compose_fragment);
        mSlidingMenu.setTouchModeAbove(2);
        initActionBarOnBack();
        addActionBarTabs();
    }

    /**
     * Same id-checked merge as when page 1 opens, but without refreshing page 1.
     */
    public void setSelectedItems() {
        if (tabAdapter.recipientsFragment.adapter.getSelectedItems().size() > 0) {
            List<User> users = new ArrayList<>();
            for (User user : tabAdapter.recipientsFragment.adapter.getSelectedItems()) {
                boolean inside = false;
                for (User selected_user : selected_items) {
                    if (selected_user.getId() == user.getId()) {
                        inside = true;
                    }
                }
                if (!inside) {
                    users.add(user);
                }
            }
            selected_items.addAll(users);
        }
    }

    private void addActionBarTabs(){

        // One tab per string in the array; a tab's index is used as the pager position.
        String[] tabs = getResources().getStringArray(R.array.compose_tabs_array);
        for (String tabTitle : tabs) {
            ActionBar.Tab tab = getSupportActionBar().newTab().setText(tabTitle).setTabListener(tabListener);
            getSupportActionBar().addTab(tab);
        }
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.compose_recipients_menu, menu);
        return true;

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Only search intents are acted on; any other action is ignored.
     */
    private void handleIntent(Intent intent) {

        // check for search intent
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

            search(intent.getStringExtra(SearchManager.QUERY));

        }

    }

    private void search(String search) {

        // A null or empty query clears the search (-1) and reloads the full list; any other text
        // sets code 10 and passes the query to the list page.
        if (TextUtils.isEmpty(search)) {

            fragment = -1;
            tabAdapter.recipientsFragment.forceRefresh();

        } else {

            fragment = 10;
            tabAdapter.recipientsFragment.onSearch(search);

        }

    }

    /**
     * Removes by index from the selected-recipients fragment's own items, not from selected_items.
     */
    public void removeAt(int pos) {
        tabAdapter.selectedRecipientsFragment.items.remove(pos);
    }

    /**
     * Stores the chosen code, reloads the list page and toggles the sliding menu.
     */
    public void closedMenuRefreshList(int fragment) {

        this.fragment = fragment;
        tabAdapter.recipientsFragment.forceRefresh();
        mSlidingMenu.toggle();
    }

    /**
     * Resets every filter to new empty collections, the facet code to "" and the fragment code to
     * -1, then toggles the menu and reloads the list page.
     */
    public void clearAllFilter() {

        projects = new ArrayList<>();
        cities = new ArrayList<>();
        channels = new ArrayList<>();
        locations = new ArrayList<>();
        promotersFilter = new HashMap<>();
        customersFilter = new HashMap<>();
        employeesFilter = new HashMap<>();
        selected_facet_code = "";
        selected_facet_list = new ArrayList<>();
        fragment = -1;
        toggle();
        tabAdapter.recipientsFragment.forceRefresh();

    }

    /**
     * List selections go in first, then selected_items, so when both hold the same id the
     * selected_items entry replaces it. Example: list user 4 and selected user 4 give one entry,
     * the selected one.
     */
    private void initFinalSelected() {

        final_selected = new HashMap<>();

        for (User user : tabAdapter.recipientsFragment.adapter.getSelectedItems()) {
            final_selected.put(String.valueOf(user.getId()), user);
        }

        for (User user : selected_items) {
            final_selected.put(String.valueOf(user.getId()), user);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the Action Bar.
                finish();
                break;

            case R.id.m_search:
                onSearchRequested();
                break;

            case R.id.m_filter:
                showSecondaryMenu();
                break;

            case R.id.m_done:

                initFinalSelected();
                Intent intent = new Intent(this, ComposeMessageActivity.class);

                // Copied into an ArrayList so it can be passed as a Serializable extra; HashMap
                // values come in no set order.
                ArrayList<User> ids = new ArrayList<>();
                for (User s : final_selected.values()) {
                    ids.add(s);
                }
                intent.putExtra("user_ids", ids);
                setResult(RESULT_OK, intent);
                finish();
                break;

            default:
                break;

        }

        // Returns true for every item, including ones not handled above.
        return true;

    }

}
