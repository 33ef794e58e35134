/*
 * After the device boots, re-arms the one-shot project alarm saved in preferences. The alarm fires
 * ProjectAlarmReceiver at the saved time, and that receiver component is enabled so the broadcast
 * can reach it.
 */
package com.obmenia.lenzofleet.core.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.obmenia.lenzofleet.core.domain.AlarmProject;
import com.obmenia.lenzofleet.util.PreferenceUtils;

public class AlarmBootReceiver extends BroadcastReceiver {

    /**
     * Set at the top of onReceive; every helper reads it, so they may only run after that
     * assignment.
     */
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        String action = intent.getAction();
        if (action.equals("android.intent.action.BOOT_COMPLETED"))    // Recreate the saved alarm when device is rebooted
        {
            createAlarm();
        }
    }

    private void createAlarm(){

        // With no saved AlarmProject nothing is scheduled and the receiver component is left as it
        // was.
        AlarmProject alarmProject = PreferenceUtils.getSavedAlarmProject();
        if(alarmProject != null) {
            //Set triggered alarm time
            getAlarm().set(AlarmManager.RTC_WAKEUP, alarmProject.getDateTimeMillis(), getAlarmIntent(alarmProject));
            // ProjectAlarmReceiver disables itself when it cancels its repeat alarm, so it must be
            // re-enabled here or the alarm broadcast would not be delivered.
            context.getPackageManager().setComponentEnabledSetting(getAlarmComponent(),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        }
    }

    private AlarmManager getAlarm() {
        return ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private PendingIntent getAlarmIntent(AlarmProject alarmProject) {
        Intent i = new Intent(context, ProjectAlarmReceiver.class);
        if(alarmProject != null) {
            i.putExtra("project_source", alarmProject);
        }
        i.putExtra("PROJECT_ALARM_REPEAT", true);
        // Request code 1 and ProjectAlarmReceiver as target match
        // ProjectAlarmReceiver.getAlarmIntent. PendingIntent matching ignores extras, so that
        // receiver can cancel this alarm. With flags 0, an already existing matching PendingIntent
        // keeps its earlier extras.
        return (PendingIntent.getBroadcast(context, 1, i, 0));
    }


    protected ComponentName getAlarmComponent() {
        return (new ComponentName(context, ProjectAlarmReceiver.class));
    }
}
