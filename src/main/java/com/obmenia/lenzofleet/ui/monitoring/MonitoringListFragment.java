/*
 * Loads pages of check-ins through PublicService and lets the user search, filter, group, open a
 * promoter profile, or send the chosen check-ins back to the caller. The pager picks a plain,
 * grouped or filtered query from the fields grouping, filterMap and search_query plus the
 * activity's filter flag. Integer events from the side menu set these fields and then reload.
 * Facets fetched on the first plain load go to the activity after each load. Results return
 * through setResult under "extra.checkins", either built from the ticked items or passed on from
 * the promoter screen.
 */
package com.obmenia.lenzofleet.ui.monitoring;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.github.kevinsawicki.wishlist.SingleTypeAdapter;
import com.google.inject.Inject;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.MonitorListPager;
import com.obmenia.lenzofleet.core.client.PageIterator;
import com.obmenia.lenzofleet.core.domain.CheckIn;
import com.obmenia.lenzofleet.core.domain.Promoter;
import com.obmenia.lenzofleet.core.domain.filter.Facet;
import com.obmenia.lenzofleet.core.service.PublicService;
import com.obmenia.lenzofleet.core.service.ResourcePager;
import com.obmenia.lenzofleet.ui.PagedItemFragment;
import com.obmenia.lenzofleet.ui.promoter.PromoterInfoActivity;
import com.obmenia.lenzofleet.util.ServiceUtils;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import roboguice.util.RoboAsyncTask;

/**
 * Fragment to display a pageable list of promoter check-ins
 */
public class MonitoringListFragment extends PagedItemFragment<CheckIn> {

    @Inject
    PublicService publicService;


    private boolean grouping;

    /**
     * Makes the facet request happen on the first plain load only; later loads reuse the stored
     * facets.
     */
    private boolean first_time = true;

    private List<Facet> facets;

    private HashMap<Integer, List<Facet>> filterMap;

    private MonitoringListAdapter adapter;
    private String search_query = null;


    @Override
    protected ResourcePager<CheckIn> createPager() {
        return new MonitorListPager() {

            @Override
            public PageIterator<CheckIn> createIterator(long offset) throws Exception {
                PageIterator<CheckIn> result = null;
                // No filter map and no grouping gives the plain query, the only branch that adds
                // the search parameter; e.g. offset 40 asks for 20 items starting at 40.
                if (filterMap == null && !grouping) {

                    // Facets are fetched only on the first plain load
                    if (first_time){
                        first_time = false;

                        facets = publicService.getFacets("/facets/activities/facts/");
                    }

                    result = publicService.getCheckInsPager(ServiceUtils.createListParams((int) offset, 20) + ServiceUtils.createSearchParam(search_query));

                } else {
                    // Grouping applies only while the activity is not in filter mode; every other
                    // case sends the filterMap parameters.
                    if (!((MonitoringListActivity) getActivity()).isFilter() && grouping) {
                        // The grouped pager is passed through correctGrCheckIn with the same group
                        // parameter used in the query.
                        result = ServiceUtils.correctGrCheckIn(publicService.getCheckInsPager(ServiceUtils.createListParams((int) offset, 20) + ServiceUtils.createGroupingParam(((MonitoringListActivity) getActivity()).getGroup_param())), ((MonitoringListActivity) getActivity()).getGroup_param());
                    } else {
                        result = publicService.getCheckInsPager(ServiceUtils.createListParams((int) offset, 20) + ServiceUtils.createFilterParams(filterMap));
                    }
                }

                return result;

            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results count; request 4 is the promoter profile opened from a row, and
        // its check-in string is passed on unchanged before the activity closes.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case 4:
                    Intent intent = new Intent();
                    String check_in_param = data.getStringExtra("extra.checkins");

                    intent.putExtra("extra.checkins", check_in_param);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();

                    break;


                default:
                    break;
            }
        }


    }


    @Override
    public void onLoadFinished(Loader<List<CheckIn>> loader, List<CheckIn> items) {
        // Clearing the query after each load means a later reload, such as one from a menu event,
        // no longer carries the search.
        search_query = null;
        ((MonitoringListActivity) getActivity()).setFacets(facets);
        // Event 1 goes to bus subscribers when a load finishes; this fragment's own handler
        // ignores 1.
        EventBus.getDefault().post(1);
        // The field is rebuilt from the loaded items because list clicks and the map action read
        // positions and selection through it.
        adapter = new MonitoringListAdapter(getActivity(), items);
        adapter.notifyDataSetChanged();
        super.onLoadFinished(loader, items);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // greenrobot EventBus throws if the same subscriber registers twice, so registration
        // happens only when not already registered; onDestroyView undoes it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Each newly created view starts ungrouped.
        grouping = false;
        return inflater.inflate(R.layout.monitor_list_view, null);

    }


    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView.setText(getString(R.string.you_do_not_have_any) + " " + getString(R.string.em_promoters));
    }


    /**
     * A search drops grouping and filters because only the plain query carries the search
     * parameter.
     */
    public void onSearch(String search) {
        search_query = search;
        grouping = false;
        filterMap = null;
        refreshWithProgress();
    }

    @Override
    protected int getLoadingMessage() {
        return R.string.base_loading;
    }

    @Override
    protected int getErrorMessage(Exception exception) {
        return R.string.error_loading_monitor_list;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.monitor_list_menu, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent1 = new Intent();
                getActivity().setResult(Activity.RESULT_CANCELED, intent1);
                getActivity().finish();
                break;

            case R.id.m_search:
                getActivity().onSearchRequested();


                break;

            case R.id.m_filter:
                // The side menu opens only once at least one facet is loaded; filter mode is set
                // before event 2 is posted.
                if (((MonitoringListActivity) getActivity()).getFacets() != null && ((MonitoringListActivity) getActivity()).getFacets().size() > 0) {
                    ((MonitoringListActivity) getActivity()).setFilter(true);
                    ((MonitoringListActivity) getActivity()).showSecondaryMenu();
                    EventBus.getDefault().post(2);
                }

                break;
            case R.id.m_map:
                // Nothing happens unless at least one row is ticked; the ticked check-ins become
                // one assignee parameter string returned to the caller.
                if (adapter.getSelectItems().size() > 0) {


                    Intent intent = new Intent();
                    String check_in_param = ServiceUtils.createAssigneeParam(adapter.getSelectItems());

                    intent.putExtra("extra.checkins", check_in_param);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();

                }

                break;
            case R.id.m_grouping:
                // Same as the filter item, except that it sets filter mode off so the pager can
                // take the grouping branch.
                if (((MonitoringListActivity) getActivity()).getFacets() != null && ((MonitoringListActivity) getActivity()).getFacets().size() > 0) {
                    ((MonitoringListActivity) getActivity()).setFilter(false);
                    ((MonitoringListActivity) getActivity()).showSecondaryMenu();
                    EventBus.getDefault().post(2);
                }


                break;

            default:
        }
        // Returns true for every item, including ones not handled here.
        return true;
    }

    @Override
    protected SingleTypeAdapter<CheckIn> createAdapter(List<CheckIn> items) {
        return adapter = new MonitoringListAdapter(getActivity(), items);

    }

    /**
     * Bus events arrive on the main thread: 4 and 6 reset to the plain list, 5 switches to
     * grouping, 3 applies the activity's filter map, and any other value is ignored.
     */
    public void onEventMainThread(Integer eventId) {

        switch (eventId) {
            case 4:
                filterMap = null;
                grouping = false;
                refreshWithProgress();

                break;
            case 5:
                filterMap = null;
                grouping = true;
                refreshWithProgress();

                break;

            case 6:
                filterMap = null;
                grouping = false;
                refreshWithProgress();

                break;
            case 3:

                // If the activity's map is still null, the next load falls back to the plain
                // query.
                filterMap = ((MonitoringListActivity) getActivity()).getFilterMap();
                grouping = false;
                refreshWithProgress();
                break;
            default:
                break;
        }

    }

    private void openPromoterView(final CheckIn in) {

        final Promoter promoter = new Promoter();

        promoter.setCurrent_project(in.getProject().getName());
        promoter.setProject(in.getProject());
        // The status label is HTML with a font color taken from the same status mapping as the
        // list icons.
        promoter.setCurrent_state("<b>" + getString(R.string.pp_current_state) + "</b>   " + "<font color=\"" + getColor(in) + "\">" + ServiceUtils.getNormalStatus(in.getStatus()) + "</font>");

        // The geocoder may wait on the network, so the address is looked up off the main thread
        // and the profile opens once it is known.
        new RoboAsyncTask<String>(getActivity()) {
            @Override
            public String call() throws Exception {

                // This fallback text is returned when the geocoder raises IOException or finds no
                // address.
                String address = getString(R.string.error_on_address);

                Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());

                try {
                    List<Address> addresses;

                    // At most one address is requested, and only its first line is used.
                    addresses = geocoder.getFromLocation(in.getLat(), in.getLon(), 1);

                    if (addresses != null && addresses.size() > 0) {

                        Address first = addresses.get(0);

                        address = first.getAddressLine(0);

                    }
                } catch (IOException e) {
                    // Keep the fallback address text
                }
                return address;
            }

            @Override
            protected void onSuccess(String address) throws Exception {
                // Nothing opens once the user has left the list.
                if (isAdded()) {
                    promoter.setId(in.getAssignee().getId());
                    promoter.setCurrent_location(address);
                    Intent intent = new Intent(getActivity(), PromoterInfoActivity.class);
                    intent.putExtra("promoter_source", promoter);
                    // Request code 4 is the one onActivityResult handles to pass the chosen
                    // check-ins on.
                    startActivityForResult(intent, 4);
                }
            }
        }.execute();

    }

    /**
     * CHECKED_IN, OK and CHECKED_OUT map to the green icon, OUT_OF_REACH to yellow, and any other
     * status to red.
     */
    private int getSourceId(CheckIn in) {
        int icon;
        if (in.getStatus().equals("CHECKED_IN")
                || in.getStatus().equals("OK")) {
            icon = R.drawable.location_green;
        } else if (in.getStatus().equals("CHECKED_OUT")) {
            icon = R.drawable.location_green;

        } else if (in.getStatus().equals("OUT_OF_REACH")) {
            icon = R.drawable.location_yellow;

        } else {
            icon = R.drawable.location_red;

        }
        return icon;
    }

    private int getColor(CheckIn in) {
        int color;

        // The icon chosen for the status is turned back into a color, so icon and label color
        // always match.
        switch (getSourceId(in)) {
            case R.drawable.location_green:
                color = getResources().getColor(R.color.green);

                break;
            case R.drawable.location_red:
                color = getResources().getColor(R.color.red);

                break;
            case R.drawable.location_yellow:
                color = getResources().getColor(R.color.yellow);

                break;
            default:
                color = getResources().getColor(R.color.red);

                break;
        }
        return color;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes the adapter built from the last load.
        openPromoterView(adapter.getItem(position));
    }


}
