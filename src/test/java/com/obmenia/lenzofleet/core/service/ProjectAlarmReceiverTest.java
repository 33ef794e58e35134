/*
 * Exercises the project alarm cycle for a signed-in promoter. setUp stores an AlarmProject dated
 * one hour ahead as JSON in preferences, the state the receivers and ProjectInfoActivity read. The
 * first ProjectAlarmReceiver delivery posts a reminder, shows a dialog and schedules a later
 * alarm. The second posts a warning, leaves nothing scheduled and disables the receiver. A boot
 * broadcast to AlarmBootReceiver re-arms the stored time and enables the receiver again.
 * Notifications and alarms are read through Robolectric's shadows of NotificationManager and
 * AlarmManager.
 */
package com.obmenia.lenzofleet.core.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.obmenia.lenzofleet.*;
import com.obmenia.lenzofleet.core.domain.AlarmProject;
import com.obmenia.lenzofleet.ui.project.*;
import com.obmenia.lenzofleet.util.PreferenceUtils;
import com.obmenia.lenzofleet.widget.ProjectAlarmDialog;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ProjectAlarmReceiverTest {

    /**
     * Field initializers run for each test instance, so each test reads its system services from
     * the current application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    /**
     * Used to read whether the package manager has ProjectAlarmReceiver enabled or disabled.
     */
    private final ComponentName receiver = new ComponentName(app, ProjectAlarmReceiver.class);
    private AlarmProject alarmProject;

    @Before
    public void setUp() throws Exception {
        Fleet.start();
        Fleet.signIn("promoter1", "promoter123");
        // saved as the check-in saves it
        alarmProject = new AlarmProject();
        alarmProject.setProjectId(1);
        alarmProject.setProjectName("Summer Juice Sampling");
        alarmProject.setLocationName("Mall of the Emirates");
        // 3,600,000 ms is one hour after the test starts.
        alarmProject.setDateTimeMillis(System.currentTimeMillis() + 3600000L);
        PreferenceUtils.saveAlarmProject(alarmProject.toJson());
    }

    @After
    public void tearDown() {
        Fleet.stop();
    }

    private Notification notification() {
        // Both the reminder and the warning are read under id 999, so the warning replaces the
        // reminder and this returns whichever was posted last.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(999);
    }

    @Test
    public void remindsThenWarns() throws Exception {
        // An open CommentActivity is the screen the reminder dialog's done click starts its next
        // activity from, as read below.
        CommentActivity screen = Robolectric.buildActivity(CommentActivity.class, new Intent().putExtra("project_id", 1)).setup().get();
        new ProjectAlarmReceiver().onReceive(app, new Intent(app, ProjectAlarmReceiver.class));
        assertEquals("Reminder", notification().extras.getString(Notification.EXTRA_TITLE));
        // The notification text shows the project name in upper case.
        assertTrue(notification().extras.getString(Notification.EXTRA_TEXT).contains("SUMMER JUICE SAMPLING"));
        assertEquals(ProjectInfoActivity.class.getName(),
                shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
        // The follow-up alarm lies more than 9 minutes (540,000 ms) ahead of now.
        assertTrue(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime > System.currentTimeMillis() + 9 * 60000L);

        // Besides the notification, the reminder shows a ProjectAlarmDialog with the same title.
        ProjectAlarmDialog dialog = (ProjectAlarmDialog) ShadowDialog.getLatestDialog();
        assertEquals("Reminder", ((TextView) dialog.findViewById(R.id.tv_header)).getText().toString());
        dialog.findViewById(R.id.bt_done).performClick();
        // Done opens a screen with the saved AlarmProject under "project_source", carrying project
        // id 1.
        assertEquals(1, ((AlarmProject) shadowOf(screen).getNextStartedActivity().getSerializableExtra("project_source")).getProjectId());

        // The second delivery of the same intent is answered with the warning instead of another
        // reminder.
        new ProjectAlarmReceiver().onReceive(app, new Intent(app, ProjectAlarmReceiver.class));
        assertEquals("Warning", notification().extras.getString(Notification.EXTRA_TITLE));
        // the warning's tap opens the project as a warning, not as the earlier reminder
        assertTrue(shadowOf(notification().contentIntent).getSavedIntent().getBooleanExtra("project_alarm_warning", false));
        // After the warning nothing is scheduled.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        // The receiver is disabled, so later deliveries will not reach it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
    }

    /** The reminder tapped after the check-out cleared the alarm project: no dialog that can't be closed. */
    @Test
    public void reminderTappedAfterCheckOutShowsNoDialog() {
        // The intent is built while the project is still saved, as a tap on an earlier reminder
        // would carry it.
        Intent tapped = new Intent(app, ProjectInfoActivity.class).putExtra("project_source", alarmProject)
                .putExtra("project_alarm_warning", false);
        // Clearing the saved project after building the intent leaves the intent holding a project
        // that preferences no longer have.
        PreferenceUtils.saveAlarmProject("");
        Robolectric.buildActivity(ProjectInfoActivity.class, tapped).setup();
        // Every dialog shown so far is checked, not just the latest.
        for (Dialog shown : ShadowDialog.getShownDialogs())
            assertFalse(shown instanceof ProjectAlarmDialog);
    }

    @Test
    public void bootReArmsTheAlarm() {
        // The boot broadcast re-arms the alarm at exactly the stored time, with no delay added.
        new AlarmBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(alarmProject.getDateTimeMillis(), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        // The receiver comes back enabled, so the re-armed alarm can reach it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
    }
}
