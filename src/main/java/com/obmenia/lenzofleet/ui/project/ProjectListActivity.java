/*
 * Hosts ProjectListFragment with a right-side sliding menu for filtering and grouping. It keeps
 * the state those parts share: whether the right menu was opened to filter or to group, the facets
 * loaded with the list, the chosen filter map and the grouping parameter. The fragments read and
 * write this state through the getters and setters. For users with the role "6_PROMOTER", onCreate
 * checks that a location provider is on and, if none is, asks the user to turn one on.
 */
package com.obmenia.lenzofleet.ui.project;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.filter.Facet;
import com.obmenia.lenzofleet.ui.SlidingBaseActivity;
import com.obmenia.lenzofleet.util.PreferenceUtils;
import com.obmenia.lenzofleet.widget.MessageDialog;

import java.util.HashMap;
import java.util.List;

public class ProjectListActivity extends SlidingBaseActivity {


    ProjectListFragment projectListFragment;
    /**
     * True when the right menu was opened from the filter item, false when it was opened from the
     * grouping item.
     */
    private boolean filter = false;
    private List<Facet> facets;
    private HashMap<Integer, List<Facet>> filterMap;
    private String group_param;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.projects_acitivty_view);
        projectListFragment = (ProjectListFragment) getSupportFragmentManager().findFragmentById(R.id.list_project);
        setRightMenuFragment(R.layout.filter_grouping_fragment);
        initActionBar(R.id.tvTitle, R.string.project_list_header, true);
        // The role string must match exactly; users with any other role never see the location
        // prompt.
        if (PreferenceUtils.getUser().getRole().equals("6_PROMOTER")) {
            if (!isLocationEnabled()) {
                showError(getString(R.string.message_set_location), true);
            }
        }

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

    public HashMap<Integer, List<Facet>> getFilterMap() {
        return filterMap;
    }

    public void setFilterMap(HashMap<Integer, List<Facet>> filterMap) {
        this.filterMap = filterMap;
    }

    public String getGroup_param() {
        return group_param;
    }

    public void setGroup_param(String group_param) {
        this.group_param = group_param;
    }

    /**
     * If the check throws, its message is shown and false is returned. The caller then also shows
     * the location dialog, so two dialogs stack.
     */
    private boolean isLocationEnabled() {
        try {
            return isLocationOn();

        } catch (Exception e) {
            showError(e.getMessage(), false);
        }
        return false;

    }

    private void showError(String error, final boolean isGps) {
        MessageDialog show_dialog = new MessageDialog(this, getString(R.string.error), error);
        show_dialog.setCancelable(false);
        show_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only the location error leads to the settings screen; the exception dialog just
                // closes.
                if (isGps) {
                    turnGPSOnOff();
                }

            }
        });
        show_dialog.show();
    }


    private void turnGPSOnOff() {
        Intent viewIntent = new Intent(
                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(viewIntent, 2);
    }

    public boolean isLocationOn() throws Exception {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled, network_enabled;
        gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Either provider counts, so network-based location alone passes the check.
        return gps_enabled || network_enabled;

    }


}
