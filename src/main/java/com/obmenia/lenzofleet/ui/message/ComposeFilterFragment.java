/*
 * Serves as the top-level filter menu of the recipients screen. Tapping a category row posts an
 * integer on the default EventBus: 18 projects, 17 cities, 15 channels, 16 location, 14 promoters,
 * 13 customer, 12 employees. Cancel, Apply and Clear filter call ComposeRecipientsTabActivity
 * directly instead of posting an event. The activity is cast when the view is created, so the
 * hosting activity must be that class.
 */
package com.obmenia.lenzofleet.ui.message;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.User;
import com.obmenia.lenzofleet.ui.DialogFragment;
import com.obmenia.lenzofleet.util.PreferenceUtils;

import de.greenrobot.event.EventBus;

public class ComposeFilterFragment extends DialogFragment implements View.OnClickListener {
    private int actionBarHeight;
    private LinearLayout ll_info, ll_projects, ll_cities, ll_channels, ll_location, ll_promoters, ll_customer, ll_employees, ll_clear_filter;
    private ComposeRecipientsTabActivity activity;
    private TextView btn_apply, btn_cancel, list_header;
    private User user;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.compose_filter_view, null);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Unlike the two facet list fragments, this one calls super before setting up its own
        // views.
        super.onViewCreated(view, savedInstanceState);
        // now get the action bar size
        TypedValue tv = new TypedValue();
        user = PreferenceUtils.getUser();
        // The header rlAccount is sized to the theme's action bar height in pixels when that
        // attribute resolves to a value above 0.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(
                    tv.data, getResources().getDisplayMetrics()
            );
        }
        if (actionBarHeight > 0) {
            view.findViewById(R.id.rlAccount).getLayoutParams().height = actionBarHeight;
        }
        initFields(view);
        // Clicks reach onClick only after this method returns, so activity is set before any
        // handler uses it.
        activity = (ComposeRecipientsTabActivity) getActivity();
    }


    private void initFields(View view) {
        list_header = (TextView) view.findViewById(R.id.tv_header_name);
        btn_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        btn_apply = (TextView) view.findViewById(R.id.tv_apply);
        ll_info = (LinearLayout) view.findViewById(R.id.ll_info);
        ll_projects = (LinearLayout) view.findViewById(R.id.ll_projects);
        ll_cities = (LinearLayout) view.findViewById(R.id.ll_cities);
        ll_channels = (LinearLayout) view.findViewById(R.id.ll_channels);
        ll_location = (LinearLayout) view.findViewById(R.id.ll_location);
        ll_promoters = (LinearLayout) view.findViewById(R.id.ll_promoters);
        ll_customer = (LinearLayout) view.findViewById(R.id.ll_customer);
        ll_employees = (LinearLayout) view.findViewById(R.id.ll_employees);
        ll_clear_filter = (LinearLayout) view.findViewById(R.id.ll_clear_filter);

        btn_apply.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        ll_info.setOnClickListener(this);
        ll_projects.setOnClickListener(this);
        ll_cities.setOnClickListener(this);
        ll_channels.setOnClickListener(this);
        ll_location.setOnClickListener(this);
        ll_promoters.setOnClickListener(this);
        ll_customer.setOnClickListener(this);
        ll_employees.setOnClickListener(this);
        ll_clear_filter.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Cancel only toggles the activity's menu and leaves all filters as they are.
            case R.id.tv_cancel:
                activity.toggle();
                break;
            case R.id.tv_apply:
                // Apply refreshes with argument 6, while ComposeFacetPromoterFragment's Apply
                // passes 7.
                activity.closedMenuRefreshList(6);
                break;
            case R.id.ll_projects:
                EventBus.getDefault().post(18);
                break;
            case R.id.ll_cities:
                EventBus.getDefault().post(17);
                break;
            case R.id.ll_channels:
                EventBus.getDefault().post(15);
                break;
            case R.id.ll_location:
                EventBus.getDefault().post(16);
                break;
            case R.id.ll_promoters:
                // This is the same value ComposeFacetPromoterListFragment posts after Apply or
                // Cancel, so both lead to the same handler.
                EventBus.getDefault().post(14);
                break;
            case R.id.ll_customer:
                EventBus.getDefault().post(13);
                break;
            case R.id.ll_employees:
                EventBus.getDefault().post(12);
                break;
            case R.id.ll_clear_filter:
                // Clearing goes through the activity, which holds all the filter maps and lists.
                activity.clearAllFilter();
                break;
        }
    }
}
