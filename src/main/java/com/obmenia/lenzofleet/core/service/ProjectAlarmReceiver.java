/*
 * Shows the project reminder or warning notification when the alarm fires, but only for a
 * logged-in user. Project and location names come from the saved AlarmProject, or else from the
 * saved Form. The isRepeatedAlarm preference alternates the firings: the first posts a reminder
 * and sets a repeat alarm ten minutes later, and the repeat posts a warning, cancels the alarm and
 * disables this receiver.
 */
package com.obmenia.lenzofleet.core.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.AlarmProject;
import com.obmenia.lenzofleet.core.domain.Form;
import com.obmenia.lenzofleet.ui.form.FormActivity;
import com.obmenia.lenzofleet.ui.project.ProjectInfoActivity;
import com.obmenia.lenzofleet.util.PreferenceUtils;

import de.greenrobot.event.EventBus;

import java.util.Calendar;

public class ProjectAlarmReceiver extends BroadcastReceiver {

    /**
     * All three fields are set in onReceive and read by the helpers, so the helpers only work
     * after onReceive has run.
     */
    private Context context;
    private AlarmProject alarmProject;
    private Form form;


    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        if (intent.getExtras() != null) {
            if (intent.hasExtra("project_source")) {
                // Once the login check passes, the preference value read below replaces this one.
                alarmProject = (AlarmProject) intent.getSerializableExtra("project_source");
            }
        }

        if (checkLogin()) {
            try {
                // A failure reading the saved form is ignored and leaves form null, so only the
                // AlarmProject branch can notify.
                form = PreferenceUtils.getSavedForm();
            } catch (Exception ex) {
            }
            alarmProject = PreferenceUtils.getSavedAlarmProject();

            // The saved AlarmProject takes priority over the form. The boolean passed on picks the
            // screen: true opens ProjectInfoActivity, false opens FormActivity with save_form.
            if (alarmProject != null) {
                String project_name = alarmProject.getProjectName();
                String location_name = alarmProject.getLocationName();


                // Warning or reminder text follows the same flag that sendNotification flips at
                // its end.
                if (PreferenceUtils.isRepeatedAlarm()) {
                    sendNotification(context.getString(R.string.on_alarm_warning,
                            project_name.toUpperCase(), location_name.toUpperCase()), true);
                } else {
                    sendNotification(context.getString(R.string.on_alarm_reminder,
                            project_name.toUpperCase(), location_name.toUpperCase()), true);
                }
            } else if (form != null) {

                String project_name = form.getCheckedInProjectName();
                String location_name = form.getCheckedInLocationName();

                if (PreferenceUtils.isRepeatedAlarm()) {
                    sendNotification(context.getString(R.string.on_alarm_warning,
                            project_name.toUpperCase(), location_name.toUpperCase()), false);
                } else {
                    sendNotification(context.getString(R.string.on_alarm_reminder,
                            project_name.toUpperCase(), location_name.toUpperCase()), false);
                }
            }
        }
    }

    /**
     * Title and EventBus event are chosen before the flag is flipped. First firing: flag false
     * gives the reminder title and event 22, then sets the flag and schedules the repeat. Second
     * firing: flag true gives the warning title and event 23, then clears the flag and cancels.
     */
    private void sendNotification(String msg, boolean isOriginalAlarm) {

        String title = "";
        if (PreferenceUtils.isRepeatedAlarm()) {
            EventBus.getDefault().post(23);
            title = context.getString(R.string.warning_title);
        } else {
            EventBus.getDefault().post(22);
            title = context.getString(R.string.reminder_title);
        }
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = null;
        if (isOriginalAlarm) {
            intent = new Intent(context, ProjectInfoActivity.class);
        } else {
            intent = new Intent(context, FormActivity.class);
            intent.putExtra("save_form", true);
        }
        // In the form branch alarmProject can be null, and the null extra is still added.
        intent.putExtra("project_source", alarmProject);
        intent.putExtra("project_alarm_warning", PreferenceUtils.isRepeatedAlarm());

        // FLAG_UPDATE_CURRENT puts this firing's extras into an existing PendingIntent for the
        // same activity and request code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_web_launcher)
                        .setContentTitle(title)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        Notification notification = mBuilder.build();
        // Plain assignment leaves only auto-cancel, so tapping the notification dismisses it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;


        // The fixed id 999 makes each new notification replace the previous one instead of
        // stacking.
        mNotificationManager.notify(999, notification);

        // First alarm schedules a repeated warning; the repeated one cancels it
        if (!PreferenceUtils.isRepeatedAlarm()) {
            PreferenceUtils.setRepeatedAlarm(true);
            createAlarm();
        } else {
            PreferenceUtils.setRepeatedAlarm(false);
            cancelAlarm();
        }
    }

    /**
     * 600000 ms is ten minutes from now. The component is enabled so the repeat broadcast can be
     * delivered.
     */
    private void createAlarm() {
        getAlarm().set(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + 600000L),
                getAlarmIntent());
        context.getPackageManager().setComponentEnabledSetting(getAlarmComponent(),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * The cancel matches because getAlarmIntent builds an equal PendingIntent. Disabling the
     * component blocks further alarm broadcasts until createAlarm or AlarmBootReceiver enables it
     * again.
     */
    private void cancelAlarm() {
        getAlarm().cancel(getAlarmIntent());
        context.getPackageManager().setComponentEnabledSetting(getAlarmComponent(),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    private AlarmManager getAlarm() {
        return ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Same target and request code 1 as AlarmBootReceiver, with no extras; matching ignores
     * extras, so either alarm can be cancelled here.
     */
    private PendingIntent getAlarmIntent() {
        Intent i = new Intent(context, ProjectAlarmReceiver.class);
        return (PendingIntent.getBroadcast(context, 1, i, 0));
    }

    private Calendar getCalendar() {
        return Calendar.getInstance();
    }

    protected ComponentName getAlarmComponent() {
        return (new ComponentName(context, ProjectAlarmReceiver.class));
    }

    /**
     * An account of the app's type and non-empty session and CSRF tokens are all required; if any
     * is missing, no notification is shown.
     */
    private boolean checkLogin() {
        Account[] availableAccounts = AccountManager.get(context).getAccountsByType("com.obmenia.lenzofleet");

        if (availableAccounts.length > 0
                && !PreferenceUtils.getSessionToken().equals("")
                && !PreferenceUtils.getCSRFToken().equals("")) {
            return true;
        } else {
            return false;
        }
    }

}
