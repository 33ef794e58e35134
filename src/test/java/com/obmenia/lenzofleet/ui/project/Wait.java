package com.obmenia.lenzofleet.ui.project;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import com.obmenia.lenzofleet.ObmeniaApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Test support for the project screens: waits on the app's background work, reads lists. */
public final class Wait {

    public interface Condition {
        boolean holds() throws Exception;
    }

    private Wait() {
    }

    /** Runs the main looper (delayed tasks too) until the condition holds, for at most 15 s. */
    public static void until(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            Thread.sleep(20);
        }
    }

    /** The items a list shows, without its footers. */
    public static List<Object> rows(ListView list) {
        List<Object> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) != null) rows.add(list.getAdapter().getItem(i));
        return rows;
    }

    /** The device knows its position (both providers on). */
    public static void locate(double lat, double lon) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) ObmeniaApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(lm).setProviderEnabled(provider, true);
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lon);
            location.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(location);
        }
    }

    /** Answers the map screen that the activity opened, as a user who confirms the position shown. */
    public static void confirmOnMap(Activity activity) throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        final MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        until(() -> map.findViewById(com.obmenia.lenzofleet.R.id.btn_use_location) != null);
        map.findViewById(com.obmenia.lenzofleet.R.id.btn_use_location).performClick();
        shadowOf(activity).receiveResult(intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
    }
}
