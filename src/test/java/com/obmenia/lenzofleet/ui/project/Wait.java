package com.obmenia.lenzofleet.ui.project;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.location.*;
import android.widget.*;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.client.DefaultClient;
import com.obmenia.lenzofleet.core.domain.CheckIn;
import com.obmenia.lenzofleet.core.service.*;
import com.obmenia.lenzofleet.util.PreferenceUtils;

import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

/** Test support for the project screens: waits on the app's background work, reads screens. */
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

    /** The items a list shows, without its headers and footers. */
    public static List<Object> rows(ListView list) {
        List<Object> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) != null) rows.add(list.getAdapter().getItem(i));
        return rows;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the dialog shown last. */
    public static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.et_message)).getText().toString();
    }

    public static PublicService server() {
        return new PublicService(new DefaultClient(new UdidProvider()));
    }

    /** Checks the signed-in promoter in, as the project screen posts it and keeps it. */
    public static void checkIn(int project, int location) throws Exception {
        CheckIn in = new CheckIn();
        in.setProject_id(project);
        in.setStatus("CHECKED_IN");
        in.setLat(25.1181);
        in.setLon(55.2006);
        server().checkIn(in, location);
        PreferenceUtils.setCheckedInProjectId(project);
        PreferenceUtils.setSelectedLocation(location);
    }

    /** The device knows its position (both providers on). */
    public static void locate(double lat, double lon) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(lm).setProviderEnabled(provider, true);
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lon);
            location.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(location);
        }
    }

    /** Answers the map screen the activity opened, as a user who confirms the position shown. */
    public static void confirmOnMap(Activity activity) throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        until(() -> map.findViewById(R.id.btn_use_location) != null);
        map.findViewById(R.id.btn_use_location).performClick();
        shadowOf(activity).receiveResult(intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
    }
}
