/*
 * Checks that the map screen reads the device position and returns it as its result. A GPS fix is
 * fed into Robolectric's LocationManager shadow before the activity is built. The main looper is
 * then drained, and the use-location button must finish the activity with RESULT_OK and a LatLng
 * under the LOCATION extra.
 */
package com.obmenia.lenzofleet.ui.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;
import com.obmenia.lenzofleet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    /** The check-in map shows the device position and returns it as the LOCATION extra. */
    @Test
    public void returnsTheDevicePosition() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.1181);
        here.setLongitude(55.2006);
        here.setTime(System.currentTimeMillis());
        // The fix is simulated before the activity exists, so it is already there when the screen
        // first asks the location service.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        // Running queued main-thread work lets the activity take in the simulated fix before the
        // button is pressed.
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.btn_use_location).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        LatLng returned = shadowOf(activity).getResultIntent().getParcelableExtra("LOCATION");
        // A delta of 0 requires each coordinate to come back exactly as simulated, with no
        // rounding on the way.
        assertEquals(25.1181, returned.latitude, 0);
        assertEquals(55.2006, returned.longitude, 0);
    }
}
