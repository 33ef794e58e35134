package com.obmenia.lenzofleet.ui.project;

import static com.obmenia.lenzofleet.ui.project.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.obmenia.lenzofleet.Fleet;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.client.DefaultClient;
import com.obmenia.lenzofleet.core.domain.CheckIn;
import com.obmenia.lenzofleet.core.service.CheckInService;
import com.obmenia.lenzofleet.core.service.PublicService;
import com.obmenia.lenzofleet.core.service.UdidProvider;
import com.obmenia.lenzofleet.util.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProjectInfoActivityTest {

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

    private static PublicService server() {
        return new PublicService(new DefaultClient(new UdidProvider()));
    }

    /** Checks the signed-in promoter in, as the check-in screen posts it. */
    private static void checkIn(int project, int location) throws Exception {
        CheckIn in = new CheckIn();
        in.setProject_id(project);
        in.setStatus("CHECKED_IN");
        in.setLat(25.1181);
        in.setLon(55.2006);
        server().checkIn(in, location);
    }

    private void open(int project) throws Exception {
        activity = Robolectric.buildActivity(ProjectInfoActivity.class,
                new Intent().putExtra("project_id", project)).setup().get();
        until(() -> text(R.id.tv_name).length() > 0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void pickLocation(int position) {
        Spinner spinner = activity.findViewById(R.id.drop_location);
        spinner.setSelection(position);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    @Test
    public void showsTheProjectAndRefreshes() throws Exception {
        Fleet.signIn("promoter1", "promoter123");
        open(1);
        assertEquals("Summer Juice Sampling", text(R.id.tv_name));
        assertTrue(text(R.id.tv_channel).endsWith("Hypermarket"));
        assertTrue(text(R.id.tv_project_manager).endsWith("Paul Manager"));
        assertTrue(text(R.id.tv_location_name).endsWith("Mall of the Emirates"));
        assertTrue(text(R.id.tv_start_date).length() > "Start date:".length());
        Spinner spinner = activity.findViewById(R.id.drop_location);
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("Mall of the Emirates", spinner.getAdapter().getItem(1));
        assertEquals("Check in", text(R.id.btn_check_in));

        checkIn(1, 1);
        activity.onRefresh();
        until(() -> text(R.id.btn_check_in).equals("Check out"));
        assertEquals("Mall of the Emirates", text(R.id.tv_selected_location));
    }

    @Test
    public void checksInAtThePickedLocation() throws Exception {
        Fleet.signIn("promoter1", "promoter123");
        open(1);
        activity.findViewById(R.id.btn_check_in).performClick();
        assertEquals("Select a location first.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.et_message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        pickLocation(1);
        activity.findViewById(R.id.btn_check_in).performClick();
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Wait.confirmOnMap(activity);
        until(() -> text(R.id.btn_check_in).equals("Check out"));

        assertTrue(server().isCheckedIn(1).is_checked_in());
        assertEquals(10 * 60 * 1000L, PreferenceUtils.getCheckInterval());
        assertEquals(1, PreferenceUtils.getCheckedInProjectId());
        assertEquals(CheckInService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals("Mall of the Emirates", PreferenceUtils.getSaveAlarmProject().getLocationName());
    }

    @Test
    public void checkedInElsewhereLeadsThere() throws Exception {
        Fleet.signIn("promoter1", "promoter123");
        checkIn(2, 3);
        open(1);
        pickLocation(1);
        activity.findViewById(R.id.btn_check_in).performClick();
        until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.bt_continue) != null);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.et_message)).getText().toString()
                .contains("PHONE LAUNCH ROADSHOW"));
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_continue).performClick();
        Intent there = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(2, there.getIntExtra("project_id", 0));
        assertTrue(there.getBooleanExtra("finish_activity", false));
    }

    @Test
    public void refreshesCoordinatesAndChecksOut() throws Exception {
        Fleet.signIn("promoter1", "promoter123");
        checkIn(1, 1);
        open(1);
        until(() -> text(R.id.btn_check_in).equals("Check out"));

        shadowOf(activity).clickMenuItem(R.id.m_refresh);
        until(() -> "Coordinates refreshed".equals(ShadowToast.getTextOfLatestToast()));

        activity.findViewById(R.id.btn_check_in).performClick();
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Wait.confirmOnMap(activity);
        until(() -> text(R.id.btn_check_in).equals("Check in"));
        assertFalse(server().isCheckedIn(1).is_checked_in());
        assertEquals(CheckInService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(null, PreferenceUtils.getSaveAlarmProject());
    }

    @Test
    public void managerSignsOffTheProject() throws Exception {
        Fleet.signIn("pm1", "pm123");
        open(1);
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.m_sign_off).isVisible());
        shadowOf(activity).clickMenuItem(R.id.m_sign_off);
        until(() -> "CLOSED".equals(server().getProjectInfo(1).getStatus()));
    }
}
