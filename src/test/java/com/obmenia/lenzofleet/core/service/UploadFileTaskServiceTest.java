/*
 * Tests the background upload service that drains the queue of media files stored through
 * PreferenceUtils. The first test goes through the upload screen. Queuing a photo starts the
 * service, a lost connection stops it through NetworkReceiver, and a restored connection starts it
 * again. Running that restarted intent then uploads the photo and empties the queue. The second
 * test queues files directly and checks that failed items stay queued in order while the good one
 * reaches the server. setUp signs in as the promoter first, because each queued file records the
 * session token and user e-mail.
 */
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
import com.obmenia.lenzofleet.core.domain.CrudMediaFile;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        // Background upload puts exactly one entry in the stored queue and starts the service
        // instead of uploading from the screen.
        assertEquals(1, PreferenceUtils.getCrudMediaFiles().size());
        assertEquals(UploadFileTaskService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the receiver treats the device as offline and stops the service.
        shadowOf(cm).setActiveNetworkInfo(null);
        // as the system delivers CONNECTIVITY_CHANGE to the manifest's receiver
        new NetworkReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(UploadFileTaskService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // A connected Wi-Fi network makes the receiver start the service again.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        new NetworkReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent restarted = shadowOf(app).getNextStartedService();
        assertEquals(UploadFileTaskService.class.getName(), restarted.getComponent().getClassName());

        // Robolectric does not run a started service by itself, so the restarted intent is built
        // into a service and given start command id 1 here.
        Robolectric.buildService(UploadFileTaskService.class, restarted).create().startCommand(0, 1);
        // The upload finishes asynchronously, so the test polls until the queue is empty.
        Wait.until(() -> PreferenceUtils.getCrudMediaFiles().isEmpty());
        // The caption on the server is the name typed when the photo was queued.
        assertEquals("Backroom stock", UploadFilesTabActivityTest.serverFiles(1).getJSONObject(0).getString("caption"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean done = false;
        // Every posted notification is checked, and one completion text naming the caption is
        // enough.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            done |= "Backroom stock upload completed".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        assertTrue(done);
    }

    /**
     * Stores a queue entry the same way the screen does. The session token and user e-mail are
     * read from PreferenceUtils, so this must run after signIn.
     */
    private static void queue(File file, int project, String name) {
        CrudMediaFile queued = new CrudMediaFile();
        queued.setFileUri(file.getPath());
        queued.setFileName(name);
        queued.setFileDesc("");
        queued.setLat(Float.MIN_VALUE);
        queued.setLon(Float.MIN_VALUE);
        queued.setProjectId(project);
        queued.setSessionToken(PreferenceUtils.getSessionToken());
        queued.setUserEmail(PreferenceUtils.getUser().getEmail());
        PreferenceUtils.saveCrudMediaFile(queued);
    }

    /** Job 3: a photo the server refuses and one deleted from the device stay queued; the rest go up. */
    @Test
    public void failedUploadsStayQueuedAndTheOthersGoUp() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shelf.jpg");
        // Three bytes are enough content for the upload.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // Project 999 is refused by the server.
        queue(photo, 999, "Unknown project");
        // deleted.jpg is never written, so this entry points at a file that is not on the device.
        queue(new File(photo.getParent(), "deleted.jpg"), 1, "Deleted photo");
        queue(photo, 1, "Shelf");

        // The service drains the queue and stops itself afterwards, so the test waits for
        // isStoppedBySelf() before checking the results.
        UploadFileTaskService service = Robolectric.buildService(UploadFileTaskService.class).create().startCommand(0, 1).get();
        Wait.until(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("Shelf", UploadFilesTabActivityTest.serverFiles(1).getJSONObject(0).getString("caption"));
        List<String> left = new ArrayList<>();
        for (CrudMediaFile file : PreferenceUtils.getCrudMediaFiles()) left.add(file.getFileName());
        // Both failed entries remain in their queue order, and the uploaded Shelf entry is gone.
        assertEquals(Arrays.asList("Unknown project", "Deleted photo"), left);
    }
}
