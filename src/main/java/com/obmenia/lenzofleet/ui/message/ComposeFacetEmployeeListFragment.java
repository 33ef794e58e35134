/*
 * Shows the facets that the employee facet fragment gathered in the activity's selected_facet_list
 * and lets the user toggle them. The loader returns that shared list without calling the service.
 * A row tap keeps the row and its saved counterpart in step. Cancel and apply post event 12 and
 * then reset the activity's selected code and list. Apply stores the adapter's selected items in
 * employeesFilter under the chosen code, which the employee facet fragment's loader sends as query
 * parameters next time.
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

/**
 * Shows the facets gathered in selected_facet_list and lets the user toggle them. Apply stores the
 * selection in employeesFilter under selected_facet_code.
 */
public class ComposeFacetEmployeeListFragment extends ItemListFragment<Facet> implements View.OnClickListener{

    private int actionBarHeight;
    private ComposeFacetEmployeeFragment employeeFragment;
    private ComposeFilterSecondAdapter adapter;
    private ComposeRecipientsTabActivity tabActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be ComposeRecipientsTabActivity; its selection fields are read by the
        // loader and reset by the click handler.
        tabActivity = (ComposeRecipientsTabActivity) getActivity();

        return inflater.inflate(R.layout.compose_filter_list_view, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //Dynamic ActionBar size
        TypedValue tv = new TypedValue();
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
        // The inherited swipe layout is looked up here and then disabled, because the data is the
        // in-memory selection and there is nothing to refresh.
        ll_swipe_refresh = (SwipeRefreshLayout) view.findViewById(R.id.ll_swipe_refresh);

        tv_cancel.setOnClickListener(this);
        tv_apply.setOnClickListener(this);

        employeeFragment = new ComposeFacetEmployeeFragment();

        ll_swipe_refresh.setEnabled(false);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected int getErrorMessage(Exception exception) {
        return R.string.error_loading_promoters;
    }

    @Override
    protected SingleTypeAdapter<Facet> createAdapter(List<Facet> items) {
        return adapter = new ComposeFilterSecondAdapter((ComposeRecipientsTabActivity) getActivity(), items, 3);
    }

    @Override
    public Loader<List<Facet>> onCreateLoader(int id, Bundle args) {
        return new ThrowableLoader2<List<Facet>>(getActivity(), items) {
            @Override
            public List<Facet> loadData() throws Exception {
                // Hands over the activity's list object directly, so every facet appended by
                // setFacetList since the last reset is shown.
                return tabActivity.selected_facet_list;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<Facet>> loader, List<Facet> items){
        ll_swipe_refresh.setRefreshing(false);
        super.onLoadFinished(loader, items);
    }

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
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The row is toggled first. A saved entry with the same id is then toggled as well, and
        // the row copies its new state. Example: row off and entry on ends with both off; row off
        // and entry off ends with both on.
        adapter.getItem(position).setSelected(!adapter.getItem(position).isSelected());
        for (int i = 0; i < adapter.saved.size(); i ++)
        {
            if(adapter.saved.get(i).getId() == adapter.getItem(position).getId())
            {
                adapter.saved.get(i).setSelected(! adapter.saved.get(i).isSelected());
                adapter.getItem(position).setSelected(adapter.saved.get(i).isSelected());
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.tv_cancel:
                // Cancel leaves every saved facet selected, flipping only the unselected ones.
                for(Facet facet : adapter.saved)
                {
                    if(!facet.isSelected())
                        facet.setSelected(! facet.isSelected());
                }

                EventBus.getDefault().post(12);
                break;
            case R.id.tv_apply:
                // Saves the checked facets under the code recorded by the employee facet fragment;
                // that fragment's loader later reads employeesFilter.
                tabActivity.employeesFilter.put(tabActivity.selected_facet_code, adapter.getSelectedItems());
                EventBus.getDefault().post(12);
                break;
        }

        // Runs for both buttons, so the next row tap in the employee facet fragment starts from an
        // empty code and list. The old list is replaced, not cleared, so the object the loader
        // returned keeps its contents.
        tabActivity.selected_facet_code = "";
        tabActivity.selected_facet_list = new ArrayList<>();
    }
}
