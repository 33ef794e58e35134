package com.obmenia.lenzofleet.core.service;

import static com.obmenia.lenzofleet.ui.project.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obmenia.lenzofleet.Fleet;
import com.obmenia.lenzofleet.core.domain.CheckIn;
import com.obmenia.lenzofleet.ui.project.Wait;
import com.obmenia.lenzofleet.util.PreferenceUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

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

    /** The promoter's records, one a page, so the count follows every "next" link. */
    private static int records() throws Exception {
        return Wait.server().getHistories("page=1&per_page=1&assignee=8&project=1").size();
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
        // started twice, as a second check-in starts it again
        ServiceController<CheckInService> service = Robolectric.buildService(CheckInService.class).create().startCommand(0, 1).startCommand(0, 2);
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

    /** The server has checked the promoter out, so the service's report fails; its timer stops after that report. */
    private static void reportAfterCheckOut() throws Exception {
        CheckIn out = new CheckIn();
        out.setProject_id(1);
        out.setStatus("CHECKED_OUT");
        out.setLat(25.1181);
        out.setLon(55.2006);
        Wait.server().checkIn(out, 1);
        PreferenceUtils.setIntervalEndTime(24 * 60);
        PreferenceUtils.getCodePreferences().edit().putLong("server_timer_mils", 200).commit();
        ServiceController<CheckInService> service = Robolectric.buildService(CheckInService.class).create().startCommand(0, 1);
        // reports every 200 ms, but counted as 5 minutes apart, so the next one is not due soon
        PreferenceUtils.getCodePreferences().edit().putLong("server_timer_mils", 300000).commit();
        until(() -> PreferenceUtils.getLastCheckTime() > 0);
        service.destroy();
    }

    @Test
    public void aFailedReportIsRetriedAsACheckInThatStoresTheProjectInterval() throws Exception {
        reportAfterCheckOut();
        until(() -> Wait.server().isCheckedIn(1).is_checked_in());
        // project 1 reports every 10 minutes
        until(() -> PreferenceUtils.getCheckInterval() == 600000);
    }

    @Test
    public void aFailedReportIsNotRetriedWhenTheNextIsDueWithinThreeMinutes() throws Exception {
        reportAfterCheckOut();
        // as if the last timed report was 4 of its 5 minutes ago
        PreferenceUtils.setLastCheckTime(System.currentTimeMillis() - 240000);
        pause(2000);
        assertFalse(Wait.server().isCheckedIn(1).is_checked_in());
    }

    @Test
    public void aRetryAfterTheCoordinatesWereClearedSendsNothing() throws Exception {
        reportAfterCheckOut();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // the report 10 s after the lookup is refused; its retry waits 2 minutes
        settle(main);
        main.idleFor(Duration.ofSeconds(10));
        settle(main);
        // meanwhile a later lookup found nothing
        PreferenceUtils.saveLatLong(null);
        main.idleFor(Duration.ofMinutes(2));
        settle(main);
        assertFalse(Wait.server().isCheckedIn(1).is_checked_in());
    }

    /** Runs the tasks due on the main looper, without moving its clock, for a second. */
    private static void settle(ShadowLooper main) throws Exception {
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20))
            main.idle();
    }
}
