/*
 * Exercises the project detail screen: loading a project, checking in and out, being led to
 * another project the user is already checked into, a refused check-in, and a manager signing the
 * project off. Every test starts Fleet and sets the device position through Wait.locate, then
 * signs in as the role it needs before open builds the activity. Check-in and check-out both pass
 * through the map screen, which Wait.confirmOnMap answers. The outcome is read back from server(),
 * PreferenceUtils, the started or stopped service and the alarm manager shadow.
 */
package com.obmenia.lenzofleet.ui.project;

import static com.obmenia.lenzofleet.ui.project.Wait.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.view.MenuItem;
import android.widget.Spinner;

import com.obmenia.lenzofleet.*;
import com.obmenia.lenzofleet.core.service.CheckInService;
import com.obmenia.lenzofleet.util.PreferenceUtils;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ProjectInfoActivityTest {

    /**
     * Held so tests can read the application's started services and its AlarmManager through
     * shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ProjectInfoActivity activity;

    @Before
    public void setUp() {
        Fleet.start();
        Wait.locate(25.1181, 55.2006);
    }

    @After
    public void tearDown() {
        Fleet.stop();
    }

    private void open(int project) throws Exception {
        activity = Robolectric.buildActivity(ProjectInfoActivity.class,
                new Intent().putExtra("project_id", project)).setup().get();
        // The project loads asynchronously, and a non-empty name shows the first load has reached
        // the views before any test acts.
        until(() -> text(R.id.tv_name).length() > 0);
    }

    private String text(int id) {
        return Wait.text(activity, id);
    }

    private void pickLocation(int position) {
        Spinner spinner = activity.findViewById(R.id.drop_location);
        spinner.setSelection(position);
        // onItemSelected is called by hand, with the position as both position and id, so the
        // activity's selection handling runs right away.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    @Test
    public void showsTheProjectAndRefreshes() throws Exception {
        Fleet.signIn("promoter1", "promoter123");
        open(1);
        assertEquals("Summer Juice Sampling", text(R.id.tv_name));
        assertTrue(text(R.id.tv_channel).endsWith("Hypermarket"));
        assertTrue(text(R.id.tv_project_manager).endsWith("Paul Manager"));
        Spinner spinner = activity.findViewById(R.id.drop_location);
        // The spinner holds two entries, and the later tests pick index 1, the location named
        // here.
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("Mall of the Emirates", spinner.getAdapter().getItem(1));
        assertEquals("Check in", text(R.id.btn_check_in));

        // checkIn marks the user as checked in without going through this screen, so the screen
        // learns of it only through onRefresh.
        checkIn(1, 1);
        activity.onRefresh();
        until(() -> text(R.id.btn_check_in).equals("Check out"));
        assertEquals("Mall of the Emirates", text(R.id.tv_selected_location));
    }

    @Test
    public void checksInAtThePickedLocation() throws Exception {
        Fleet.signIn("promoter1", "promoter123");
        open(1);
        // With no location picked, the button shows a dialog instead of starting the map. The
        // dialog is dismissed so the next lookup finds a new one.
        activity.findViewById(R.id.btn_check_in).performClick();
        assertEquals("Select a location first.", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        pickLocation(1);
        activity.findViewById(R.id.btn_check_in).performClick();
        // The map screen is started for a result, and confirmOnMap can answer only once that
        // request is queued.
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Wait.confirmOnMap(activity);
        until(() -> text(R.id.btn_check_in).equals("Check out"));

        assertTrue(server().isCheckedIn(1).is_checked_in());
        // The saved check interval is ten minutes: 10 * 60 * 1000 = 600000 ms.
        assertEquals(10 * 60 * 1000L, PreferenceUtils.getCheckInterval());
        // A successful check-in starts CheckInService, schedules an alarm and saves the project
        // with its location for that alarm.
        assertEquals(CheckInService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertEquals("Mall of the Emirates", PreferenceUtils.getSavedAlarmProject().getLocationName());
    }

    @Test
    public void checkedInElsewhereLeadsThere() throws Exception {
        Fleet.signIn("promoter1", "promoter123");
        // The user is already checked into project 2 at location 3, so the attempt on project 1
        // brings up a dialog naming project 2.
        checkIn(2, 3);
        open(1);
        pickLocation(1);
        activity.findViewById(R.id.btn_check_in).performClick();
        until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.bt_continue) != null);
        assertTrue(dialogMessage().contains("PHONE LAUNCH ROADSHOW"));
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_continue).performClick();
        // Continue opens project 2 for a result, with finish_activity set to true.
        Intent there = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(2, there.getIntExtra("project_id", 0));
        assertTrue(there.getBooleanExtra("finish_activity", false));
    }

    @Test
    public void refusedCheckInStartsNothing() throws Exception {
        Fleet.signIn("promoter1", "promoter123");
        open(1);
        pickLocation(1);
        activity.findViewById(R.id.btn_check_in).performClick();
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // The session token is overwritten between starting the map and answering it, so the
        // check-in request that follows carries a different token and is refused.
        PreferenceUtils.saveSessionToken("lost");
        Wait.confirmOnMap(activity);
        // A refusal changes nothing visible, so the test reads the private check_in_task and its
        // future field by reflection and waits until the background work is done.
        until(() -> ReflectionHelpers.getField(activity, "check_in_task") != null && ReflectionHelpers.<java.util.concurrent.Future<?>>getField(
                ReflectionHelpers.getField(activity, "check_in_task"), "future").isDone());
        // Idling the main looper then runs anything the task posted back, so the asserts below see
        // its final effect.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        // A stored id of 0 means no project is recorded as checked in.
        assertEquals(0, PreferenceUtils.getCheckedInProjectId());
        assertEquals("Check in", text(R.id.btn_check_in));
    }

    @Test
    public void refreshesCoordinatesAndChecksOut() throws Exception {
        Fleet.signIn("promoter1", "promoter123");
        checkIn(1, 1);
        open(1);
        until(() -> text(R.id.btn_check_in).equals("Check out"));
        // The refresh menu item is confirmed only by the toast it shows.
        shadowOf(activity).clickMenuItem(R.id.m_refresh);
        until(() -> "Coordinates refreshed".equals(ShadowToast.getTextOfLatestToast()));

        activity.findViewById(R.id.btn_check_in).performClick();
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Wait.confirmOnMap(activity);
        until(() -> text(R.id.btn_check_in).equals("Check in"));
        assertFalse(server().isCheckedIn(1).is_checked_in());
        // Checking out stops CheckInService and clears the saved alarm project.
        assertEquals(CheckInService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(PreferenceUtils.getSavedAlarmProject());
    }

    @Test
    public void managerSignsOffTheProject() throws Exception {
        Fleet.signIn("pm1", "pm123");
        open(1);
        // sign_off is a private MenuItem field, read by reflection to confirm it is visible for a
        // manager.
        Field signOff = ProjectInfoActivity.class.getDeclaredField("sign_off");
        signOff.setAccessible(true);
        assertTrue(((MenuItem) signOff.get(activity)).isVisible());
        shadowOf(activity).clickMenuItem(R.id.m_sign_off);
        // Sign-off is confirmed on the server side, where the project's status becomes CLOSED.
        until(() -> "CLOSED".equals(server().getProjectInfo(1).getStatus()));
    }
}
