/*
 * Tests the monitoring map. Before each test Fleet starts, a promoter checks in on project 2
 * through the service, and then the manager signs in and a device location is simulated, so the
 * map loads three check-ins. Static helpers read the map library's markers and info window through
 * reflection and split markers into check-ins, which have no data, and location pins, which have
 * data; the list test reuses them. A Geocoder shadow returns one address line and records whether
 * it ran on the main thread, and assertProfileWithAddress checks that flag with the profile
 * intent. The tests cover marker icons, clusters, info-window taps and project filtering, leaving
 * while pages load, and the filter panel's Done and Cancel handling.
 */
package com.obmenia.lenzofleet.ui.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.SupportMapFragment;
import com.obmenia.lenzofleet.Fleet;
import com.obmenia.lenzofleet.ObmeniaApplication;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.ui.project.Wait;
import com.obmenia.lenzofleet.core.client.DefaultClient;
import com.obmenia.lenzofleet.core.domain.CheckIn;
import com.obmenia.lenzofleet.core.domain.EntryItem;
import com.obmenia.lenzofleet.core.domain.Promoter;
import com.obmenia.lenzofleet.core.service.PublicService;
import com.obmenia.lenzofleet.core.service.UdidProvider;
import com.obmenia.lenzofleet.ui.filter.FilterGroupingAdapter;
import com.obmenia.lenzofleet.ui.promoter.PromoterInfoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.FutureTask;

import roboguice.util.SafeAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MonitoringMapActivityTest {

    @Before
    public void setUp() throws Exception {
        Fleet.start();
        // The seed has Sara checked in at Marina Walk and Youssef checked out at the Mall of the
        // Emirates (project 1); Omar checks in at Yas Mall for project 2.
        Fleet.signIn("promoter1", "promoter123");
        // A hand-built check-in, status CHECKED_IN with coordinates, sent in the promoter's
        // session; it adds a third check-in, on a different project from the other two.
        CheckIn in = new CheckIn();
        in.setProject_id(2);
        in.setStatus("CHECKED_IN");
        in.setLat(24.4886);
        in.setLon(54.6085);
        new PublicService(new DefaultClient(new UdidProvider())).checkIn(in, 3);
        // Back to the manager, whose map the tests read.
        Fleet.signIn("pm1", "pm123");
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
     * The map lives in a child fragment of the monitoring fragment. getExtendedMap returns the
     * extensions' GoogleMap, whose internals the helpers below read.
     */
    static GoogleMap mapOf(MonitoringMapActivity activity) {
        MonitoringMapFragment fragment = (MonitoringMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_monitoring_map);
        return ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getExtendedMap();
    }

    /** A private field of the stand-in map (its markers, a marker's icon, the icon's drawable). */
    static Object field(Object owner, String name) {
        // Looks only at fields declared on the object's own class, not inherited ones; any
        // reflection failure fails the test.
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The map's own marker list, read from its private field.
     */
    static List<Marker> markers(GoogleMap map) {
        return (List<Marker>) field(map, "markers");
    }

    /** Check-in markers (location pins carry data) by title, with their icons. */
    static TreeMap<String, Integer> checkIns(GoogleMap map) {
        // A TreeMap keeps titles sorted, so firstKey is the alphabetically first and the key set
        // prints in order. Two check-ins with the same title would keep only the last one's icon.
        TreeMap<String, Integer> result = new TreeMap<String, Integer>();
        for (Marker marker : markers(map))
            if (marker.getData() == null)
                result.put(marker.getTitle(), (Integer) field(field(marker, "icon"), "resourceId"));
        return result;
    }

    static int locationPins(GoogleMap map) {
        // Pins are the markers that are not check-ins; for example, six markers with three
        // check-ins give three pins, the state the tests wait for.
        return markers(map).size() - checkIns(map).size();
    }

    /** The device's geocoder: an address of one line, as current platforms give; notes its thread. */
    @Implements(Geocoder.class)
    public static class OneLineGeocoder {
        /**
         * Static so the assertion can read it after the lookup; each lookup overwrites it.
         */
        static boolean onMainThread;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // True when the lookup runs on the main looper's thread.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            Address address = new Address(Locale.US);
            // A single fixed line, which the profile's current location must carry exactly.
            address.setAddressLine(0, "Marina Walk, Dubai");
            return Collections.singletonList(address);
        }
    }

    /** The profile a tap opened, once the address is known: off the main thread, its one line shown. */
    static void assertProfileWithAddress(Activity from) throws Exception {
        // The profile starts only after the address lookup, so the test waits for a started intent
        // before taking it.
        Wait.until(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent profile = shadowOf(from).getNextStartedActivity();
        assertEquals(PromoterInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("Marina Walk, Dubai", ((Promoter) profile.getSerializableExtra("promoter_source")).getCurrent_location());
        assertEquals(false, OneLineGeocoder.onMainThread);
    }

    /** Job 1: markers by status, clusters, info window to the profile, filter by project, clear it. */
    @Test
    @Config(shadows = OneLineGeocoder.class)
    public void mapShowsCheckInsAndFiltersByProject() throws Exception {
        MonitoringMapActivity activity = Robolectric.buildActivity(MonitoringMapActivity.class).setup().get();
        final GoogleMap map = mapOf(activity);
        // Waits for three check-ins, three location pins and the loading spinner gone before it
        // reads icons.
        Wait.until(() -> checkIns(map).size() == 3 && locationPins(map) == 3
                && activity.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        TreeMap<String, Integer> shown = checkIns(map);
        // Checked-in promoters get the green location drawable, and the checked-out one gets red.
        assertEquals(R.drawable.location_green, (int) shown.get("Omar Haddad"));
        assertEquals(R.drawable.location_green, (int) shown.get("Sara Nasser"));
        assertEquals(R.drawable.location_red, (int) shown.get("Youssef Adel"));
        // Marina Walk and the Mall of the Emirates lie close together: one cluster of their pins.
        Method displayed = GoogleMap.class.getDeclaredMethod("getDisplayedMarkers");
        // getDisplayedMarkers is not public, so reflection calls it to see the markers as drawn,
        // clusters included.
        displayed.setAccessible(true);
        List<Integer> clusterSizes = new ArrayList<Integer>();
        for (Marker marker : (List<Marker>) displayed.invoke(map))
            if (marker.isCluster())
                clusterSizes.add(marker.getMarkers().size());
        // Among the drawn clusters, one must hold four markers.
        assertEquals(true, clusterSizes.contains(4));

        Marker sara = null;
        for (Marker marker : markers(map))
            if ("Sara Nasser".equals(marker.getTitle()))
                sara = marker;
        // Showing the info window fills the map's infoWindow field, which is read next.
        sara.showInfoWindow();
        View window = (View) field(map, "infoWindow");
        assertEquals("Summer Juice Sampling", ((TextView) window.findViewById(R.id.tv_project_name)).getText().toString());
        TextView status = (TextView) window.findViewById(R.id.tv_status);
        assertEquals("Checked in", status.getText().toString());
        // The status is Checked in, in green text.
        assertEquals(activity.getResources().getColor(R.color.green), status.getCurrentTextColor());

        // A tap on the window's left part, handed on by the wrapper, opens the promoter's profile.
        Point p = map.getProjection().toScreenLocation(sara.getPosition());
        // The window sits centred above the marker, so x is the marker x minus half the window
        // width plus 20 px; for example, a 400 px window over a marker at x 540 gives x 360.
        float x = p.x - window.getWidth() / 2 + 20;
        // y rises above the marker by the 59 dp offset and the whole window height, then drops 20
        // px, which lands inside the window's top-left part.
        float y = p.y - MonitoringMapFragment.getPixelsFromDp(activity, 59) - window.getHeight() + 20;
        // The touches go to the wrapping layout, which hands them on to the info window.
        View wrapper = activity.findViewById(R.id.map_relative_layout);
        long t = SystemClock.uptimeMillis();
        // A down and then an up 50 ms later at the same point make a tap.
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertProfileWithAddress(activity);

        // Right menu: Project, tick "Phone Launch Roadshow", Done, Apply.
        shadowOf(activity).clickMenuItem(R.id.m_filter);
        // Runs the main looper's queued work so the panel's adapter is in place before it is read.
        ShadowLooper.idleMainLooper();
        View menu = activity.findViewById(R.id.fl_right_menu);
        ListView list = (ListView) menu.findViewById(R.id.filter_list);
        // Entry 0 opens the project category.
        list.performItemClick(null, 0, 0);
        // Clicks every entry whose title equals the project's name, matched exactly.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if ("Phone Launch Roadshow".equals(((EntryItem) list.getAdapter().getItem(i)).getTitle()))
                list.performItemClick(null, i, i);
        menu.findViewById(R.id.tv_done).performClick();
        menu.findViewById(R.id.tv_apply).performClick();
        // Only the check-in on that project stays, while the location pins stay at three.
        Wait.until(() -> checkIns(map).size() == 1 && locationPins(map) == 3);
        assertEquals("Omar Haddad", checkIns(map).firstKey());

        // Clear filter: every check-in again, each location pin once.
        shadowOf(activity).clickMenuItem(R.id.m_filter);
        ShadowLooper.idleMainLooper();
        // Clear filter is found by its title among the panel's entries.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if ("Clear filter".equals(((EntryItem) list.getAdapter().getItem(i)).getTitle()))
                list.performItemClick(null, i, i);
        // Clearing brings back all three check-ins, with each of the three pins still shown once.
        Wait.until(() -> checkIns(map).size() == 3 && locationPins(map) == 3);
    }

    /** Leaving the map while its pages load: the paging ends with the screen, nothing throws. */
    @Test
    public void leavingWhileLoadingEndsThePaging() throws Exception {
        // The controller lets the test run the screen's lifecycle down to destroy while pages are
        // still loading.
        ActivityController<MonitoringMapActivity> controller = Robolectric.buildActivity(MonitoringMapActivity.class).setup();
        MonitoringMapFragment fragment = (MonitoringMapFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_monitoring_map);
        // Waits until the fragment has started its paging task, so there is loading to interrupt.
        Wait.until(() -> field(fragment, "asyncTask") != null);
        // Destroys the screen while the task may still be running.
        controller.pause().stop().destroy();
        // the page then loading comes back (or was cancelled) and is handed to the main thread
        Field future = SafeAsyncTask.class.getDeclaredField("future");
        // SafeAsyncTask keeps its FutureTask in a private field; reading it lets the test wait on
        // the page load itself.
        future.setAccessible(true);
        FutureTask<?> page = (FutureTask<?>) future.get(field(fragment, "asyncTask"));
        // Passes once the task is done and the main looper has nothing queued, so the page's
        // result has been handed over or dropped without an exception.
        Wait.until(() -> page.isDone() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Filter panel: reopening leaves the shown options alone; Cancel on a category keeps what Done stored. */
    @Test
    public void filterKeepsOptionsOnReopenAndDoneCategoryOnCancel() throws Exception {
        MonitoringMapActivity activity = Robolectric.buildActivity(MonitoringMapActivity.class).setup().get();
        final GoogleMap map = mapOf(activity);
        final ListView list = (ListView) activity.findViewById(R.id.fl_right_menu).findViewById(R.id.filter_list);
        // Waits for check-ins, facets and the panel's adapter, since the test then compares
        // adapters.
        Wait.until(() -> checkIns(map).size() == 3 && activity.getFacets() != null && list.getAdapter() != null);
        final ListAdapter shown = list.getAdapter();
        // Keeps the old adapter's first item to check that opening the panel leaves it untouched.
        Object first = shown.getItem(0);
        shadowOf(activity).clickMenuItem(R.id.m_filter);
        Wait.until(() -> list.getAdapter() != shown && list.getAdapter() instanceof FilterGroupingAdapter);
        // The old adapter must still return the very same item object.
        assertSame(first, shown.getItem(0));

        // Opens the project category, ticks the project and stores it with Done. Entry 1 then
        // opens another category, Cancel abandons it, and Apply must filter by the stored project
        // only.
        list.performItemClick(null, 0, 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if ("Phone Launch Roadshow".equals(((EntryItem) list.getAdapter().getItem(i)).getTitle()))
                list.performItemClick(null, i, i);
        activity.findViewById(R.id.tv_done).performClick();
        list.performItemClick(null, 1, 1);
        activity.findViewById(R.id.tv_cancel).performClick();
        activity.findViewById(R.id.tv_apply).performClick();
        // One check-in remains, the one on the chosen project.
        Wait.until(() -> checkIns(map).size() == 1);
        assertEquals("Omar Haddad", checkIns(map).firstKey());
    }
}
