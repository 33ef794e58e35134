/*
 * Shows the promoter facets as one row per facet code, and records which facets the user picked
 * under that code. The loader fetches promoter facets through PublicService and narrows the query
 * with the activity's promotersFilter when it holds entries. onLoadFinished keeps the full list in
 * items and shows a one-per-code list in list_items. A row click copies every facet in items with
 * the matching code into the shared ComposeRecipientsTabActivity.selected_facet_list and sets
 * selected_facet_code. It then posts 21 on the EventBus, and ComposeFacetPromoterListFragment
 * reads those two activity fields later.
 */
package com.obmenia.lenzofleet.ui.message;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.github.kevinsawicki.wishlist.SingleTypeAdapter;
import com.google.inject.Inject;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.filter.Facet;
import com.obmenia.lenzofleet.core.service.PublicService;
import com.obmenia.lenzofleet.loader.ThrowableLoader2;
import com.obmenia.lenzofleet.ui.ItemListFragment;
import com.obmenia.lenzofleet.util.ServiceUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists promoter facets with one row per facet code. Picking a row copies every facet with that
 * code into the activity's selected_facet_list and records the code as selected_facet_code.
 */
public class ComposeFacetPromoterFragment extends ItemListFragment<Facet> implements View.OnClickListener {
    private ComposeFacetAdapter adapter;
    @Inject
    PublicService publicService;
    private int actionBarHeight;
    /**
     * The rows as shown, one facet per code, so a clicked list position indexes into this list
     * rather than into items.
     */
    private List<Facet> list_items;
    private ComposeFacetPromoterListFragment listFragment;
    private ComposeFilterFragment filterFragment;
    private ComposeRecipientsTabActivity tab_activity;
    /**
     * Every facet from the last load, duplicates by code included; setFacetList scans it to gather
     * all facets sharing the clicked code.
     */
    private List<Facet> items = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tab_activity = (ComposeRecipientsTabActivity) getActivity();
        return inflater.inflate(R.layout.compose_filter_list_view, null);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        // now get the action bar size
        TypedValue tv = new TypedValue();
        // The theme's action bar size is resolved to pixels so the header bar rlAccount matches
        // the action bar height; if the attribute cannot be resolved the height stays 0 and the
        // layout's own height is kept.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(
                    tv.data, getResources().getDisplayMetrics()
            );
        }
        if (actionBarHeight > 0) {
            view.findViewById(R.id.rlAccount).getLayoutParams().height = actionBarHeight;
        }

        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        TextView tv_apply = (TextView) view.findViewById(R.id.tv_apply);

        tv_cancel.setOnClickListener(this);
        tv_apply.setOnClickListener(this);
        filterFragment = new ComposeFilterFragment();
        listFragment = new ComposeFacetPromoterListFragment();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected int getErrorMessage(Exception exception) {
        return R.string.error_loading_promoters;
    }

    @Override
    protected SingleTypeAdapter<Facet> createAdapter(List<Facet> items) {
        return adapter = new ComposeFacetAdapter(getActivity(), items);
    }

    @Override
    public Loader<List<Facet>> onCreateLoader(int id, Bundle args) {
        // The loader is handed items, the list from the previous load, before loadData runs again.
        return new ThrowableLoader2<List<Facet>>(getActivity(), items) {
            @Override
            public List<Facet> loadData() throws Exception {

                // A non-empty promotersFilter adds a query string built by
                // ServiceUtils.createComposeFilterParams, so the facets returned reflect filters
                // already applied; an empty map requests the unfiltered path.
                return (tab_activity.promotersFilter.size() > 0) ? publicService.getFacets("/facets/promoters/facts/?" + ServiceUtils.createComposeFilterParams(tab_activity.promotersFilter)) : publicService.getFacets("/facets/promoters/facts/");
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<Facet>> loader, List<Facet> items) {
        ll_swipe_refresh.setRefreshing(false);
        // The raw list is kept before deduplication because a row stands for all facets with its
        // code, not just the one shown.
        this.items = items;

        list_items = distinct(items);
        super.onLoadFinished(loader, list_items);
    }


    // keeps one facet per facet code
    private List<Facet> distinct(List<Facet> items) {
        // Later facets overwrite earlier ones with the same code: codes A, B, A give two rows, and
        // row A holds the second A facet.
        HashMap<String, Facet> facetHashMap = new HashMap<>();
        for (Facet facet : items)
            facetHashMap.put(facet.getFacet_code(), facet);
        List<Facet> result = new ArrayList<>();
        // Row order follows HashMap iteration, so it is not the server's order and can change
        // between loads.
        for (Facet facet : facetHashMap.values())
            result.add(facet);
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                EventBus.getDefault().post(11);
                break;
            // Apply first asks the activity to refresh with argument 7, then posts the same event
            // value 11 that Cancel posts.
            case R.id.tv_apply:
                tab_activity.closedMenuRefreshList(7);

                EventBus.getDefault().post(11);
                break;
            default:
                break;
        }

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The selection must be stored on the activity before the event is posted, because
        // whatever handles 21 can build a fragment that reads selected_facet_code and
        // selected_facet_list.
        setFacetList(position);

        EventBus.getDefault().post(21);
    }

    private void setFacetList(int position) {
        String facet_code = list_items.get(position).getFacet_code();
        // Facets are appended without clearing the list first, so entries pile up until
        // ComposeFacetPromoterListFragment's Cancel or Apply replaces it with a new list.
        for (Facet facet : items)
            if (facet.getFacet_code().equals(facet_code))
                tab_activity.selected_facet_list.add(facet);
        tab_activity.selected_facet_code = facet_code;

    }
}
