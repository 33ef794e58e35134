/*
 * Shows a menu of either filter options or grouping options, chosen by the filter flag, and passes
 * the picks to the host ProjectListActivity. A loader builds the menu, while facet data and mode
 * changes arrive as EventBus integer events, so the bus is registered in onViewCreated and
 * unregistered in onDestroyView. In filter mode a tap opens a checkbox list of that option's facet
 * values; Done stores the picked facets in filterMap under the option id, and Apply hands a copy
 * of the map to the activity and posts event 3. In grouping mode a tap sets the activity's group
 * key and posts event 5.
 */
package com.obmenia.lenzofleet.ui.filter;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.EntryItem;
import com.obmenia.lenzofleet.core.domain.Item;
import com.obmenia.lenzofleet.core.domain.User;
import com.obmenia.lenzofleet.core.domain.filter.Facet;
import com.obmenia.lenzofleet.loader.ThrowableLoader2;
import com.obmenia.lenzofleet.ui.DialogFragment;
import com.obmenia.lenzofleet.ui.project.ProjectListActivity;
import com.obmenia.lenzofleet.util.PreferenceUtils;
import com.obmenia.lenzofleet.widget.ListViewScrolls;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FilterGroupingFragment extends DialogFragment implements
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<Item>>, View.OnClickListener {

    private int actionBarHeight;

    private ListViewScrolls list_view;
    private FilterGroupingAdapter adapter;
    private FilterFacetAdapter facetAdapter;
    private TextView list_header;

    private TextView btn_cancel, btn_apply, btn_done;

    private ArrayList<Item> items = new ArrayList<>();
    /**
     * Starts true, so the first load builds the filter menu; event 2 later updates it from the
     * activity.
     */
    private boolean filter = true;
    private User user;
    private List<Facet> facets;
    /**
     * Maps a filter option id to the facets picked for it with Done.
     */
    private HashMap<Integer, List<Facet>> filterMap;
    /**
     * Id of the option whose facet list is open, used as the filterMap key; null while the option
     * list shows.
     */
    private Integer facet_selected_id;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.filter_grouping_content, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onViewCreated has already run at this point, so user and list_view are set before the
        // loader's work and onLoadFinished read them.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TypedValue tv = new TypedValue();
        user = PreferenceUtils.getUser();
        // If the theme has no action bar size, actionBarHeight stays 0 and the header row keeps
        // its layout height.
        if (getActivity().getTheme().resolveAttribute(
                android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(
                    tv.data, getResources().getDisplayMetrics());

        if (actionBarHeight > 0) {
            view.findViewById(R.id.rlAccount).getLayoutParams().height = actionBarHeight;
        }
        list_header = (TextView) view.findViewById(R.id.tv_header_name);
        btn_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        btn_apply = (TextView) view.findViewById(R.id.tv_apply);
        btn_done = (TextView) view.findViewById(R.id.tv_done);
        list_header.setVisibility(View.INVISIBLE);
        if (filter) {
            list_header.setVisibility(View.VISIBLE);
        }
        btn_apply.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        btn_done.setOnClickListener(this);
        list_view = (ListViewScrolls) view.findViewById(R.id.filter_list);
        list_view.setOnItemClickListener(this);
        // The guard keeps a repeat onViewCreated from registering the same instance twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        filterMap = new HashMap<>();

    }

    /**
     * Done is shown while a facet list is open and Apply while the option list is; Cancel stays
     * visible in both.
     */
    private void replaceMenuHeaders(boolean isFacet) {
        if (isFacet) {
            btn_done.setVisibility(View.VISIBLE);
            btn_apply.setVisibility(View.GONE);

        } else {
            btn_done.setVisibility(View.GONE);
            btn_apply.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Loader<List<Item>> onCreateLoader(int i, Bundle bundle) {
        return new ThrowableLoader2<List<Item>>(getActivity(), items) {

            @Override
            public List<Item> loadData() throws Exception {
                // A new list each time, so a restart does not change the one the shown adapter
                // reads.
                List<Item> items = new ArrayList<>();

                // Each option keeps a fixed id that onItemClick switches on, so hiding an option
                // by role shifts positions but not ids. A 5_CUSTOMER user gets no customer option,
                // and a 6_PROMOTER user loses cities in filter mode or status in grouping mode.
                // Display order need not follow the ids: location (7) comes before manager (5).
                if (filter) {
                    if (!user.getRole().equals("5_CUSTOMER"))
                        items.add(new EntryItem(1, getString(R.string.fg_customer)));
                    if (!user.getRole().equals("6_PROMOTER"))
                        items.add(new EntryItem(2, getString(R.string.fg_cities)));
                    items.add(new EntryItem(3, getString(R.string.fg_channels)));
                    items.add(new EntryItem(4, getString(R.string.fg_status)));
                    items.add(new EntryItem(7, getString(R.string.fg_location)));
                    items.add(new EntryItem(5, getString(R.string.fg_pm)));
                    items.add(new EntryItem(6, getString(R.string.fg_clear_filter)));
                } else {
                    if (!user.getRole().equals("5_CUSTOMER"))
                        items.add(new EntryItem(1, getString(R.string.fg_customer)));
                    if (!user.getRole().equals("6_PROMOTER"))
                        items.add(new EntryItem(2, getString(R.string.fg_status)));
                    items.add(new EntryItem(3, getString(R.string.fg_pm)));
                    items.add(new EntryItem(4, getString(R.string.fg_clear_grouping)));
                }
                return items;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<Item>> listLoader, List<Item> items) {
        // Built from the list the loader delivers.
        adapter = new FilterGroupingAdapter(getActivity(), items, filter);
        list_view.setAdapter(adapter);

    }

    @Override
    public void onLoaderReset(Loader<List<Item>> listLoader) {

    }

    /**
     * Three cases. In filter mode with a facet list open, a tap flips that value's checkbox. In
     * filter mode on the option list, it opens the facet list for the option id. In grouping mode
     * it applies the grouping and closes the menu.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (filter) {
            if (list_view.getAdapter() instanceof FilterFacetAdapter) {
                ((EntryItem) facetAdapter.getItem(position)).setSelected(!((EntryItem) facetAdapter.getItem(position)).getIsSelected());
                facetAdapter.notifyDataSetChanged();
            } else {
                // getFacetAdapter returns null until event 1 has delivered facets, so before that
                // a tap on an option opens nothing.
                switch (((EntryItem) adapter.getItem(position)).getId()) {

                    case 1:
                        facetAdapter = getFacetAdapter("customers");
                        break;
                    case 2:
                        facetAdapter = getFacetAdapter("cities");
                        break;
                    case 3:
                        facetAdapter = getFacetAdapter("channels");
                        break;
                    case 4:
                        facetAdapter = getFacetAdapter("status");

                        break;
                    case 5:
                        facetAdapter = getFacetAdapter("manager");
                        break;

                    case 6:
                        clearFilterData();
                        break;
                    case 7:
                        facetAdapter = getFacetAdapter("locations");
                        break;
                }
                // Option 6 leaves facetAdapter null after clearing, so the option list stays in
                // place. For the other options the facet list replaces it, and the option id is
                // kept for Done.
                if (facetAdapter != null) {
                    list_view.setAdapter(facetAdapter);
                    replaceMenuHeaders(true);
                    facet_selected_id = ((EntryItem) adapter.getItem(position)).getId();
                }
            }

        } else {
            // event 5: grouping parameter changed
            switch (((EntryItem) adapter.getItem(position)).getId()) {

                // Grouping ids differ from filter ids: here 2 is status and 3 is manager. Every
                // case, clearing included, ends with toggle closing the menu.
                case 1:
                        facetAdapter = getFacetAdapter("customers");
                        ((ProjectListActivity) getActivity()).setGroup_param("customers");
                        EventBus.getDefault().post(5);
                    break;
                case 2:
                        facetAdapter = getFacetAdapter("status");
                        ((ProjectListActivity) getActivity()).setGroup_param("status");
                        EventBus.getDefault().post(5);
                    break;
                case 3:
                        facetAdapter = getFacetAdapter("manager");
                        ((ProjectListActivity) getActivity()).setGroup_param("manager");
                        EventBus.getDefault().post(5);
                    break;

                case 4:
                    clearGrouping();
                    break;
            }

            ((ProjectListActivity) getActivity()).toggle();

        }
    }

    /**
     * Unlike choosing a key, clearing also sets the activity's filter flag to false and posts
     * event 6 instead of 5.
     */
    private void clearGrouping() {
        ((ProjectListActivity) getActivity()).setGroup_param(null);

        ((ProjectListActivity) getActivity()).setFilter(false);

        EventBus.getDefault().post(6);
    }

    /**
     * Drops the local picks and posts event 4. The map the activity received on the last Apply is
     * not changed by this method, since Apply passed a copy.
     */
    private void clearFilterData() {
        facetAdapter = null;
        facet_selected_id = null;
        filterMap = new HashMap<>();
        EventBus.getDefault().post(4);
        ((ProjectListActivity) getActivity()).toggle();
    }

    /**
     * Collects every facet whose code equals facet_code, in facets order, as EntryItem rows of
     * facet id and value. No match yields an adapter with no rows, which is still shown.
     */
    private FilterFacetAdapter getFacetAdapter(String facet_code) {
        FilterFacetAdapter adapter = null;
        if (facets == null) {
            return adapter;
        } else {
            List<Item> entryItems = new ArrayList<>();
            for (int i = 0; i < facets.size(); i++) {
                if (facets.get(i).getFacet_code().equals(facet_code)) {
                    entryItems.add(new EntryItem(facets.get(i).getId(), facets.get(i).getValue()));
                }
            }
            adapter = new FilterFacetAdapter(getActivity(), entryItems);
        }
        return adapter;
    }

    /**
     * Called on the main thread for every Integer posted on the bus, including the 3 to 6 this
     * fragment posts itself; ids other than 1 and 2 are not handled.
     */
    public void onEventMainThread(Integer eventId) {
        switch (eventId) {

            // facets loaded
            case 1:
                facets = ((ProjectListActivity) getActivity()).getFacets();
                break;
            // filter/grouping mode changed
            case 2:
                // refresh at the end restarts the loader, so the menu is rebuilt for the new mode.
                filter = ((ProjectListActivity) getActivity()).isFilter();
                if (!filter) {
                    btn_apply.setVisibility(View.INVISIBLE);
                    list_header.setText(R.string.grouping_header);
                } else {
                    replaceMenuHeaders(false);
                    list_header.setText(R.string.filter_header);
                }
                refresh();
                break;

        }
    }

    public void refresh() {
        refresh(null);
    }

    /**
     * Restarts loader 0 only when isUsable() returns true. The restart reruns loadData, and
     * onLoadFinished wraps its new list in a fresh adapter.
     */
    private void refresh(Bundle bundle) {
        if (isUsable())
            getLoaderManager().restartLoader(0, bundle, this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.tv_cancel:
                // Leaving a facet list discards only this facet's picks; options stored by Done
                // stay. From the option list, Cancel just closes.
                if (list_view.getAdapter() instanceof FilterFacetAdapter) {
                    list_view.setAdapter(adapter);
                    facetAdapter = null;
                    facet_selected_id = null;
                    replaceMenuHeaders(false);
                } else
                    ((ProjectListActivity) getActivity()).toggle();
                break;
            case R.id.tv_apply:
                ((ProjectListActivity) getActivity()).toggle();
                // Apply closes the menu in both modes but passes filters only in filter mode.
                if (filter) {
                    // A copy: a later Done changes nothing applied until Apply.
                    ((ProjectListActivity) getActivity()).setFilterMap(new HashMap<>(filterMap));
                    EventBus.getDefault().post(3);
                }
                break;
            // Done has effect only in filter mode: it stores this facet's picks, then returns to
            // the option list with the same state reset as Cancel.
            case R.id.tv_done:
                if (filter) {
                    addFilterData();
                    list_view.setAdapter(adapter);
                    facetAdapter = null;
                    facet_selected_id = null;
                    replaceMenuHeaders(false);
                }
                break;
        }
    }

    /**
     * For each ticked entry, scans facets for every facet with that id, so the cost grows with
     * picks times facets. Storing under facet_selected_id replaces earlier picks for that option,
     * and a Done with nothing ticked stores an empty list.
     */
    private void addFilterData() {
        List<Facet> list = new ArrayList<>();

        for (EntryItem i : facetAdapter.getSelectedItems()) {

            for (int k = 0; k < facets.size(); k++) {
                if (i.getId() == facets.get(k).getId()) {
                    list.add(facets.get(k));
                }
            }
        }
        if (facet_selected_id != null)
            filterMap.put(facet_selected_id, list);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onViewCreated, so events stop once the view is gone.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }
}
