package com.obmenia.lenzofleet.core.service;

import static com.obmenia.lenzofleet.ui.project.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.obmenia.lenzofleet.Fleet;
import com.obmenia.lenzofleet.core.client.DefaultClient;
import com.obmenia.lenzofleet.core.domain.CheckIn;
import com.obmenia.lenzofleet.ui.project.Wait;
import com.obmenia.lenzofleet.util.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CheckInServiceTest {

    @Before
    public void setUp() throws Exception {
        Fleet.start();
        Fleet.signIn("promoter1", "promoter123");
        CheckIn in = new CheckIn();
        in.setProject_id(1);
        in.setStatus("CHECKED_IN");
        in.setLat(25.1181);
        in.setLon(55.2006);
        server().checkIn(in, 1);
        PreferenceUtils.setCheckedInProjectId(1);
        PreferenceUtils.setSelectedLocation(1);
        Wait.locate(25.1182, 55.2007);
    }

    @After
    public void tearDown() {
        Fleet.stop();
    }

    private static PublicService server() {
        return new PublicService(new DefaultClient(new UdidProvider()));
    }

    private static int records() throws Exception {
        return server().getHistories("page=1&per_page=200&assignee=8&project=1").size();
    }

    @Test
    public void reportsThePositionUntilTheIntervalEnds() throws Exception {
        PreferenceUtils.setIntervalEndTime(24 * 60);
        // a short update interval instead of the project's minutes
        PreferenceUtils.getCodePreferences().edit().putLong("server_timer_mils", 200).commit();
        ServiceController<CheckInService> service = Robolectric.buildService(CheckInService.class).create().startCommand(0, 1);
        until(() -> records() >= 3);

        PreferenceUtils.setIntervalEndTime(-1);
        until(() -> {
            android.content.Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
            return stopped != null && stopped.getComponent().getClassName().equals(CheckInService.class.getName());
        });
        service.destroy();
        PreferenceUtils.setIntervalEndTime(24 * 60);
        int reported = records();
        long end = System.currentTimeMillis() + 1500;
        until(() -> System.currentTimeMillis() > end);
        assertEquals(reported, records());
    }
}
