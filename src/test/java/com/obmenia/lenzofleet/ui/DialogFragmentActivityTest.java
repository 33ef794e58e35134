/*
 * Tests two things every screen inherits: the response to a session the server no longer accepts,
 * and keeping latLng in line with the device's location. The first test starts the stub server,
 * signs in and then overwrites the stored token. The location test uses only shadowed
 * LocationManager fixes. tearDown calls Fleet.stop after both.
 */
package com.obmenia.lenzofleet.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

import com.obmenia.lenzofleet.Fleet;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.ui.project.Wait;
import com.obmenia.lenzofleet.accounts.LoginActivity;
import com.obmenia.lenzofleet.ui.project.ProjectListActivity;
import com.obmenia.lenzofleet.util.PreferenceUtils;
import com.obmenia.lenzofleet.widget.LogedOutDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/** What every screen's base does: the lost session, and the device's location. */
@RunWith(RobolectricTestRunner.class)
public class DialogFragmentActivityTest {

    @After
    public void tearDown() {
        Fleet.stop();
    }

    @Test
    public void lostSessionLeadsToSignIn() throws Exception {
        Fleet.start();
        Fleet.signIn("pm1", "pm123");
        // The server no longer knows the session.
        PreferenceUtils.saveSessionToken("ended-session");
        ProjectListActivity activity = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
        // The rejection arrives asynchronously, so the test polls until the logged-out dialog is
        // the latest one shown.
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof LogedOutDialog);

        // By the time the dialog appears, the stored token is empty and the app's account has been
        // removed.
        assertEquals("", PreferenceUtils.getSessionToken());
        assertEquals(0, AccountManager.get(RuntimeEnvironment.getApplication())
                .getAccountsByType("com.obmenia.lenzofleet").length);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The done button starts the login screen and kills the process. ShadowProcess only
        // records the kill, so the test keeps running and can check it.
        dialog.findViewById(R.id.bt_done).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void latLngFollowsDeviceLocation() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadow = shadowOf(manager);
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // At start only the network provider has a last known fix, so the first latLng must come
        // from it (24.4, 54.4).
        shadow.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 24.4, 54.4));

        DialogFragmentActivityLocation activity =
                Robolectric.buildActivity(DialogFragmentActivityLocation.class).setup().get();
        // Location work is delivered on the main looper, so idling it runs the pending callbacks.
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.latLng);
        assertEquals(24.4, activity.latLng.getLatitude(), 1e-9);

        // A newer GPS fix at 25.2, 55.3 replaces the network fix in latLng.
        shadow.simulateLocation(fix(LocationManager.GPS_PROVIDER, 25.2, 55.3));
        ShadowLooper.idleMainLooper();
        assertEquals(25.2, activity.latLng.getLatitude(), 1e-9);
        assertEquals(55.3, activity.latLng.getLongitude(), 1e-9);
    }

    /**
     * Builds a fix for the given provider stamped with the current time.
     */
    private static Location fix(String provider, double lat, double lon) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
