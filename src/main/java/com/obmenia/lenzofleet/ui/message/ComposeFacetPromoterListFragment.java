/*
 * Lets the user tick individual facets under the promoter facet code chosen in
 * ComposeFacetPromoterFragment. Its loader returns the activity's selected_facet_list, so no
 * network call is made. The adapter starts from what promotersFilter already holds for
 * selected_facet_code. Apply stores the ticked facets back under that code, and both Apply and
 * Cancel post 14 and clear the shared selection fields on the activity. Because of this,
 * selected_facet_code and selected_facet_list must be filled before this fragment creates its
 * adapter and loads.
 */
package com.obmenia.lenzofleet.ui.message;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.github.kevinsawicki.wishlist.SingleTypeAdapter;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.filter.Facet;
import com.obmenia.lenzofleet.loader.ThrowableLoader2;
import com.obmenia.lenzofleet.ui.ItemListFragment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ComposeFacetPromoterListFragment extends ItemListFragment<Facet> implements View.OnClickListener {
    private ComposeFilterSecondAdapter adapter;
    private int actionBarHeight;
    private ComposeRecipientsTabActivity tabActivity;

    private ComposeFacetPromoterFragment promoterFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tabActivity = (ComposeRecipientsTabActivity) getActivity();
        return inflater.inflate(R.layout.compose_filter_list_view, null);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        // now get the action bar size
        TypedValue tv = new TypedValue();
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
        // Pull-to-refresh is turned off because the data is an in-memory list that a refresh would
        // not change.
        ll_swipe_refresh = (SwipeRefreshLayout) view.findViewById(R.id.ll_swipe_refresh);


        tv_cancel.setOnClickListener(this);
        tv_apply.setOnClickListener(this);
        promoterFragment = new ComposeFacetPromoterFragment();
        ll_swipe_refresh.setEnabled(false);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected int getErrorMessage(Exception exception) {
        return R.string.error_loading_promoters;
    }

    @Override
    protected SingleTypeAdapter<Facet> createAdapter(List<Facet> items) {
        // ComposeFilterSecondAdapter with id 1 reads promotersFilter under the current
        // selected_facet_code, so that code must already be set when the adapter is built.
        return adapter = new ComposeFilterSecondAdapter((ComposeRecipientsTabActivity) getActivity(), items, 1);
    }

    @Override
    public Loader<List<Facet>> onCreateLoader(int id, Bundle args) {
        return new ThrowableLoader2<List<Facet>>(getActivity(), items) {
            @Override
            public List<Facet> loadData() throws Exception {
                // The list is returned as stored on the activity.
                return tabActivity.selected_facet_list;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<Facet>> loader, List<Facet> items) {
        super.onLoadFinished(loader, items);
    }


    private List<Facet> distinct(List<Facet> items) {
        HashMap<String, Facet> facetHashMap = new HashMap<>();
        for (Facet facet : items)
            facetHashMap.put(facet.getFacet_code(), facet);
        List<Facet> result = new ArrayList<>();
        for (Facet facet : facetHashMap.values())
            result.add(facet);
        return result;
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The item is toggled first, and a saved entry with the same id then overrides it. Trace:
        // item false, saved true gives item true, then saved false, then item copies false, so the
        // saved entry's flip decides.
        adapter.getItem(position).setSelected(!adapter.getItem(position).isSelected());
        for (int i = 0; i < adapter.saved.size(); i++)
            if (adapter.saved.get(i).getId() == adapter.getItem(position).getId()) {
                adapter.saved.get(i).setSelected(!adapter.saved.get(i).isSelected());
                adapter.getItem(position).setSelected(adapter.saved.get(i).isSelected());
            }
        // Redraws the rows so update re-reads the changed selected flags.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                // Cancel marks every saved facet that is not selected as selected again, and
                // discards no other state.
                for (Facet facet : adapter.saved)
                    if (!facet.isSelected())
                        facet.setSelected(!facet.isSelected());
                EventBus.getDefault().post(14);
                break;
            case R.id.tv_apply:
                // The ticked facets replace any earlier list for this code, so one Apply per code
                // keeps only the latest choice.
                tabActivity.promotersFilter.put(tabActivity.selected_facet_code, adapter.getSelectedItems());
                EventBus.getDefault().post(14);
                break;
        }
        // The reset comes after the switch because Apply needs selected_facet_code as the map key;
        // the fresh list also stops later picks in ComposeFacetPromoterFragment from adding to old
        // entries.
        tabActivity.selected_facet_code = "";
        tabActivity.selected_facet_list = new ArrayList<>();
    }
}
