/*
 * Robolectric tests of the push path. A RECEIVE broadcast is handed to the receiver the manifest
 * declares, which must start GCMIntentService. Robolectric only records started services, so
 * runStartedService runs that service by hand. The first test checks the resulting notification
 * and where it leads; the second checks that launching LoginActivity leads to a stored
 * registration id.
 */
package com.obmenia.lenzofleet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.android.gcm.GCMRegistrar;
import com.obmenia.lenzofleet.ui.project.Wait;
import com.obmenia.lenzofleet.accounts.LoginActivity;
import com.obmenia.lenzofleet.ui.message.MessageInfoActivity;
import com.obmenia.lenzofleet.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the service intent that the push stand-in started, as Android would. */
    private void runStartedService() {
        // Idling the main looper first lets work posted by the receiver or the activity run, so
        // the service start is recorded before it is read.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        // getNextStartedService also removes the intent from Robolectric's queue; the test fails
        // unless that intent targets GCMIntentService.
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1, delivering the recorded intent to the
        // service.
        Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void pushMessageBecomesNotificationThatOpensTheMessage() throws Exception {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.addCategory("com.obmenia.lenzofleet");
        // The id is sent as the string "7" and expected back as the int 7, so the service must
        // parse it.
        push.putExtra("id", "7");
        push.putExtra("args", "{\"user\":\"Paul Manager\",\"role\":\"2_PM\",\"title\":\"Shift moved\",\"avatar\":\"\"}");
        // Delivered as Android does, to the receiver the manifest declares for it.
        ResolveInfo receiver = app.getPackageManager().queryBroadcastReceivers(push, 0).get(0);
        ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, push);
        runStartedService();

        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls because the notification may be posted after the service call returns; exactly one
        // must appear.
        Wait.until(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getNotification(0);
        // The saved intent is the one that tapping the notification would launch.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MessageInfoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(7, open.getIntExtra("message_id_from_push", -1));
    }

    @Test
    public void registrationStoresTheRegistrationId() throws Exception {
        // setup() drives the activity through create, start and resume; the test relies on this to
        // start the service.
        Robolectric.buildActivity(LoginActivity.class).setup();
        runStartedService();

        // Polls until an id is stored, then requires it to equal the id GCMRegistrar holds for the
        // app.
        Wait.until(() -> !PreferenceUtils.getGcmRegId().isEmpty());
        assertEquals(GCMRegistrar.getRegistrationId(app), PreferenceUtils.getGcmRegId());
    }
}
