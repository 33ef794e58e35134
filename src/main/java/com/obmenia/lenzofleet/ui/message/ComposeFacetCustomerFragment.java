/*
 * Shows the customer facets fetched from the public service as one row per facet code, and passes
 * a tapped code's facets on to the next step. The loader builds the facets path from the
 * activity's customersFilter. onLoadFinished keeps the full result and gives the list a copy with
 * one facet per code. A row tap copies every facet with that code into the activity's
 * selected_facet_list and then posts event 20. The host activity is the shared state: it holds the
 * filter, the selected list and the selected code, which ComposeFacetCustomerListFragment reads
 * afterwards.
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
 * Lists customer facets with one row per facet code. Tapping a row copies every facet with that
 * code into the activity's selected_facet_list and records the code there.
 */
public class ComposeFacetCustomerFragment extends ItemListFragment<Facet> implements View.OnClickListener{

    private int actionBarHeight;
    private ComposeFacetCustomerListFragment listFragment;
    /**
     * items holds the whole loaded result and list_items the rows actually shown. Row positions
     * index list_items, while setFacetList scans items.
     */
    private List<Facet> items = new ArrayList<>(), list_items;
    private ComposeFacetAdapter adapter;
    private ComposeFilterFragment filterFragment;
    private ComposeRecipientsTabActivity tab_activity;
    @Inject
    PublicService publicService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be ComposeRecipientsTabActivity. The reference is used
        // later by the loader and by both click handlers.
        tab_activity = (ComposeRecipientsTabActivity) getActivity();

        return inflater.inflate(R.layout.compose_filter_list_view, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //Dynamic ActionBar size
        TypedValue tv = new TypedValue();
        // If the theme does not resolve actionBarSize, actionBarHeight stays 0 and the header
        // keeps the height set in its layout.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }
        if(actionBarHeight > 0)
        {
            View rl_account = view.findViewById(R.id.rlAccount);
            ViewGroup.LayoutParams layoutParams = rl_account.getLayoutParams();
            layoutParams.height = actionBarHeight;
        }

        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        TextView tv_apply = (TextView) view.findViewById(R.id.tv_apply);

        tv_cancel.setOnClickListener(this);
        tv_apply.setOnClickListener(this);

        filterFragment = new ComposeFilterFragment();
        listFragment = new ComposeFacetCustomerListFragment();

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected int getErrorMessage(Exception exception) {
        return R.string.error_loading_customers;
    }

    @Override
    protected SingleTypeAdapter<Facet> createAdapter(List<Facet> items) {
        return adapter = new ComposeFacetAdapter(getActivity(), items);
    }

    @Override
    public Loader<List<Facet>> onCreateLoader(int id, Bundle args) {
        return new ThrowableLoader2<List<Facet>>(getActivity(), items) {
            @Override
            public List<Facet> loadData() throws Exception {
                // An empty filter requests the bare path. Otherwise the filter is appended as a
                // query string, so selections stored by the list fragment's apply change the next
                // request.
                if(tab_activity.customersFilter.size() > 0)

                    return publicService.getFacets("/facets/customers/facts/?" + ServiceUtils.createComposeFilterParams(tab_activity.customersFilter));
                else
                    return publicService.getFacets("/facets/customers/facts/");
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<Facet>> loader, List<Facet> items){
        ll_swipe_refresh.setRefreshing(false);
        // The full list is kept so that a row tap can gather every facet sharing the row's code,
        // not just the single facet displayed.
        this.items = items;
        list_items = distinct(items);
        super.onLoadFinished(loader, list_items);
    }

    /**
     * Keeps one facet per code, because later facets overwrite earlier ones in the map. For codes
     * A, B, A the result has two rows, and the A row is the third facet. Row order follows HashMap
     * iteration, not the server's order.
     */
    private List<Facet> distinct (List<Facet> items){
        HashMap<String, Facet> facetHashMap = new HashMap<>();
        for(Facet facet : items)
        {
            facetHashMap.put(facet.getFacet_code(), facet);
        }

        List<Facet> result = new ArrayList<>();
        for(Facet f : facetHashMap.values())
        {
            result.add(f);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // Both buttons post event 11; apply first calls closedMenuRefreshList(8).
        switch (v.getId())
        {
            case R.id.tv_cancel:
                EventBus.getDefault().post(11);
                break;
            case R.id.tv_apply:
                tab_activity.closedMenuRefreshList(8);
                EventBus.getDefault().post(11);
                break;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The selection is filled before event 20 is posted, so handlers of that event find it
        // ready.
        setFacetList(position);
        EventBus.getDefault().post(20);
    }


    /**
     * Appends to selected_facet_list without clearing it. The list fragment replaces it with a new
     * list after cancel or apply.
     */
    private void setFacetList (int position)
    {
        // position indexes list_items because those are the rows given to the adapter. For
        // example, with items coded A(x), B, A(y), tapping the A row appends both x and y.
        String facet_code = list_items.get(position).getFacet_code();

        for(Facet facet : items)
        {
            if(facet.getFacet_code().equals(facet_code))
            {
                tab_activity.selected_facet_list.add(facet);
            }
        }

        tab_activity.selected_facet_code = facet_code;
    }
}
