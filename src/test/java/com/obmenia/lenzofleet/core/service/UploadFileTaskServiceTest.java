package com.obmenia.lenzofleet.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obmenia.lenzofleet.Fleet;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.receiver.NetworkReceiver;
import com.obmenia.lenzofleet.ui.project.UploadFilesTabActivity;
import com.obmenia.lenzofleet.ui.project.UploadFilesTabActivityTest;
import com.obmenia.lenzofleet.ui.project.Wait;
import com.obmenia.lenzofleet.util.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UploadFileTaskServiceTest {

    @Before
    public void setUp() throws Exception {
        Fleet.start();
        Fleet.signIn("promoter1", "promoter123");
    }

    @After
    public void tearDown() {
        Fleet.stop();
    }

    /** Job 3: queued in the background, restarted when the network is back, uploaded and dequeued. */
    @Test
    public void queuedPhotoIsUploadedWhenTheNetworkIsBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UploadFilesTabActivity activity = UploadFilesTabActivityTest.open();
        UploadFilesTabActivityTest.capturePhoto(activity);
        UploadFilesTabActivityTest.nameAndClick("Backroom stock", R.id.bt_upload_bg);
        assertEquals(1, PreferenceUtils.getCrudMediaFiles().size());
        assertEquals(UploadFileTaskService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // as the system delivers CONNECTIVITY_CHANGE to the manifest's receiver
        new NetworkReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(UploadFileTaskService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        new NetworkReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent restarted = shadowOf(app).getNextStartedService();
        assertEquals(UploadFileTaskService.class.getName(), restarted.getComponent().getClassName());

        Robolectric.buildService(UploadFileTaskService.class, restarted).create().startCommand(0, 1);
        Wait.until(() -> PreferenceUtils.getCrudMediaFiles().isEmpty());
        assertEquals("Backroom stock", UploadFilesTabActivityTest.serverFiles(1).getJSONObject(0).getString("caption"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean done = false;
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            done |= "Backroom stock upload completed".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        assertTrue(done);
    }
}
