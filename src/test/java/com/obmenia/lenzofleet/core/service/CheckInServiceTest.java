package com.obmenia.lenzofleet.core.service;

import static com.obmenia.lenzofleet.ui.project.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obmenia.lenzofleet.Fleet;
import com.obmenia.lenzofleet.ui.project.Wait;
import com.obmenia.lenzofleet.util.PreferenceUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CheckInServiceTest {

    @Before
    public void setUp() throws Exception {
        Fleet.start();
        Fleet.signIn("promoter1", "promoter123");
        Wait.checkIn(1, 1);
        Wait.locate(25.1182, 55.2007);
    }

    @After
    public void tearDown() {
        Fleet.stop();
    }

    private static int records() throws Exception {
        return Wait.server().getHistories("page=1&per_page=200&assignee=8&project=1").size();
    }

    /** Runs the app's main looper for a while. */
    private static void pause(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        until(() -> System.currentTimeMillis() > end);
    }

    private static Intent checkInBroadcast() {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("com.obmenia.lenzofleet.check_in".equals(intent.getAction())) return intent;
        return null;
    }

    @Test
    public void reportsThePositionUntilTheIntervalEnds() throws Exception {
        PreferenceUtils.setIntervalEndTime(24 * 60);
        // a short update interval instead of the project's minutes
        PreferenceUtils.getCodePreferences().edit().putLong("server_timer_mils", 200).commit();
        ServiceController<CheckInService> service = Robolectric.buildService(CheckInService.class).create().startCommand(0, 1);
        until(() -> records() >= 3);

        // the working day is over: the service asks CheckInReceiver (as the system delivers it) to stop it
        PreferenceUtils.setIntervalEndTime(-1);
        until(() -> checkInBroadcast() != null);
        new CheckInReceiver().onReceive(RuntimeEnvironment.getApplication(), checkInBroadcast());
        assertEquals(CheckInService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();

        // reports on their way arrive; none follow, even once an interval is open again
        PreferenceUtils.setIntervalEndTime(24 * 60);
        pause(1000);
        int reported = records();
        pause(1500);
        assertEquals(reported, records());
    }
}
