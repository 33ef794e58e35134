/*
 * Tests the monitoring list of promoters for a manager, with a fixed device location simulated
 * before each test. The first test reaches the list through the map's menu and builds it from the
 * started intent. It checks status text and background colours, opens a profile, narrows the rows
 * with a search intent, ticks one and returns it to the map, which then shows it alone. The second
 * opens the list directly and drives the filter panel through mode switches, Done and Cancel.
 * Helpers find rows by promoter name and tap filter entries by title, and the marker and profile
 * checks come from the map test.
 */
package com.obmenia.lenzofleet.ui.monitoring;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.obmenia.lenzofleet.Fleet;
import com.obmenia.lenzofleet.ObmeniaApplication;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.EntryItem;
import com.obmenia.lenzofleet.ui.filter.FilterGroupingAdapter;
import com.obmenia.lenzofleet.ui.project.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MonitoringListActivityTest {

    @Before
    public void setUp() throws Exception {
        Fleet.start();
        Fleet.signIn("pm1", "pm123");
        // A GPS fix stamped with the current time, so screens that ask for a location receive one.
        android.location.Location here = new android.location.Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.2);
        here.setLongitude(55.27);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) ObmeniaApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);
    }

    @After
    public void tearDown() {
        Fleet.stop();
    }

    /**
     * Returns the position of the first row whose promoter name equals name, building each row
     * anew from the adapter so positions match the adapter. Fails the test when no row matches.
     */
    private static int at(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.tv_promoter_name)).getText().toString()))
                return i;
        }
        throw new AssertionError("no row for " + name);
    }

    /**
     * A fresh view of that row, for reading its status or check box.
     */
    private static View row(ListView list, String name) {
        return list.getAdapter().getView(at(list, name), null, list);
    }

    /** Job 2: rows with status colours, a row opens the profile, search, selected rows go to the map. */
    @Test
    @Config(shadows = MonitoringMapActivityTest.OneLineGeocoder.class)
    public void listShowsStatusesAndSendsSelectedToTheMap() throws Exception {
        // Unlike the map test, setUp here adds no check-in, so the map waits for two. The list is
        // then opened with the intent the map's menu sends.
        MonitoringMapActivity mapActivity = Robolectric.buildActivity(MonitoringMapActivity.class).setup().get();
        final GoogleMap map = MonitoringMapActivityTest.mapOf(mapActivity);
        Wait.until(() -> MonitoringMapActivityTest.checkIns(map).size() == 2
                && mapActivity.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        shadowOf(mapActivity).clickMenuItem(R.id.m_list);
        Intent toList = shadowOf(mapActivity).getNextStartedActivity();

        // The controller is kept so that a search intent can be delivered later through newIntent.
        ActivityController<MonitoringListActivity> controller = Robolectric.buildActivity(MonitoringListActivity.class, toList).setup();
        MonitoringListActivity activity = controller.get();
        final MonitoringListFragment fragment = (MonitoringListFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.list);
        Wait.until(() -> fragment.items.size() == 2);
        ListView list = (ListView) fragment.getView().findViewById(R.id.listView);
        TextView youssef = (TextView) row(list, "Youssef Adel").findViewById(R.id.tv_status);
        assertEquals("Checked out", youssef.getText().toString());
        // Checked out shows a red background and checked in a green one, each read as a
        // ColorDrawable colour.
        assertEquals(activity.getResources().getColor(R.color.red), ((ColorDrawable) youssef.getBackground()).getColor());
        View sara = row(list, "Sara Nasser");
        assertEquals(activity.getResources().getColor(R.color.green),
                ((ColorDrawable) sara.findViewById(R.id.tv_status).getBackground()).getColor());

        list.performItemClick(sara, at(list, "Sara Nasser"), 0);
        // The row click opens the profile only after the address lookup, which the map test's
        // geocoder shadow answers.
        MonitoringMapActivityTest.assertProfileWithAddress(activity);

        // A search intent with part of a name must narrow the list to the one matching row.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Sara"));
        Wait.until(() -> fragment.items.size() == 1);
        ((CheckBox) row(list, "Sara Nasser").findViewById(R.id.cb_title)).setChecked(true);
        shadowOf(activity).clickMenuItem(R.id.m_map);
        // The map menu item finishes the list with RESULT_OK, carrying the ticked rows in its
        // result intent.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Passes that result back to the map itself. The map must then show only the ticked
        // promoter, so the key set's text holds exactly one title.
        shadowOf(mapActivity).receiveResult(toList, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        Wait.until(() -> MonitoringMapActivityTest.checkIns(map).keySet().toString().equals("[Sara Nasser]"));
    }

    /** Filter panel: a mode switch leaves the shown options alone and brings Apply back; Cancel keeps what Done stored. */
    @Test
    public void filterPanelSurvivesModeSwitchesAndCancel() throws Exception {
        MonitoringListActivity activity = Robolectric.buildActivity(MonitoringListActivity.class).setup().get();
        final MonitoringListFragment fragment = (MonitoringListFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.list);
        // Waits for both the rows and the facets, since the filter panel is built from the facets.
        Wait.until(() -> fragment.items.size() == 2 && activity.getFacets() != null);
        final ListView menu = (ListView) activity.findViewById(R.id.filter_list);
        // Filter, then grouping, then filter again: each click must install a new
        // FilterGroupingAdapter, compared by identity with the one before.
        for (int item : new int[]{R.id.m_filter, R.id.m_grouping, R.id.m_filter}) {
            final ListAdapter before = menu.getAdapter();
            shadowOf(activity).clickMenuItem(item);
            Wait.until(() -> menu.getAdapter() != before && menu.getAdapter() instanceof FilterGroupingAdapter);
            // The adapter replaced by grouping is the filter's, which must still list its six
            // entries.
            if (item == R.id.m_grouping)
                assertEquals(6, before.getCount());
        }
        // After the switches, Apply must be visible again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_apply).getVisibility());

        // Stores the Checked out status with Done, then opens Project and cancels it. Apply must
        // still filter by the stored status alone, which leaves one row.
        tap(menu, "Status");
        tap(menu, "Checked out");
        activity.findViewById(R.id.tv_done).performClick();
        tap(menu, "Project");
        activity.findViewById(R.id.tv_cancel).performClick();
        activity.findViewById(R.id.tv_apply).performClick();
        Wait.until(() -> fragment.items.size() == 1);
        // at fails the test unless the checked-out promoter is in that remaining row.
        at((ListView) fragment.getView().findViewById(R.id.listView), "Youssef Adel");
    }

    /**
     * Clicks the first entry whose title matches, passing the position as the id too; fails when
     * no entry matches.
     */
    private static void tap(ListView menu, String title) {
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (title.equals(((EntryItem) menu.getAdapter().getItem(i)).getTitle())) {
                menu.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no " + title);
    }
}
