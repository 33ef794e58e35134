/*
 * Drives the project upload screen, a ViewPager with a photo tab and a video tab, through capture,
 * naming, upload, compression, paging, deletion and lifecycle changes. capture taps the capture
 * item and lets a Camera write the file named by the capture intent's EXTRA_OUTPUT. It then
 * answers RESULT_OK and waits for the UploadNameDialog, where nameAndClick types a caption and
 * presses a button. Video tests register their clip with Robolectric's MediaPlayer and
 * MediaMetadataRetriever shadows, and some run the external ffmpeg and mkfifo programs, which must
 * be on the machine's path. Outcomes are checked in the tab adapters and through HTTP calls to
 * PreferenceUtils.getBaseUrl carrying the session token.
 */
package com.obmenia.lenzofleet.ui.project;

import static com.obmenia.lenzofleet.ui.project.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.github.kevinsawicki.http.HttpRequest;
import com.obmenia.lenzofleet.Fleet;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.util.PreferenceUtils;
import com.obmenia.lenzofleet.widget.SureDialog;
import com.obmenia.lenzofleet.widget.UploadNameDialog;
import com.obmenia.lenzofleet.widget.ViewPager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UploadFilesTabActivityTest {

    @Before
    public void setUp() throws Exception {
        Fleet.start();
        Fleet.signIn("promoter1", "promoter123");
    }

    @After
    public void tearDown() {
        Fleet.stop();
    }

    /** Job 2: capture 294, name it, upload with the device's position and progress. */
    @Test
    public void photoIsCapturedNamedAndUploaded() throws Exception {
        // The position set here is the one the server must store with the uploaded photo.
        Wait.locate(25.1181, 55.2006);
        UploadFilesTabActivity activity = open();
        final UploadPhotoListFragment photos = tabs(activity).uploadPhotoListFragment;
        capturePhoto(activity);
        nameAndClick("Shelf photo", R.id.bt_upload);
        // The adapter is created lazily, hence the null check. One row with the typed caption
        // shows that the uploaded file came back in the list.
        until(() -> photos.adapter != null && photos.adapter.getCount() == 1
                && "Shelf photo".equals(photos.adapter.getItem(0).getCaption()));
        // The upload progress bar ends full, at 100.
        assertEquals(100, ((ProgressBar) photos.getView().findViewById(R.id.pr_bar)).getProgress());
        JSONObject stored = serverFiles(1).getJSONObject(0);
        // Coordinates are compared within 0.001 degrees of the position given to Wait.locate.
        assertEquals(25.1181, stored.getDouble("lat"), 0.001);
        assertEquals(55.2006, stored.getDouble("lon"), 0.001);
    }

    /** Job 4: capture 292, compress through ffmpeg, upload the result with its thumbnail. */
    @Test
    public void videoIsCapturedCompressedAndUploadedWithThumbnail() throws Exception {
        UploadFilesTabActivity activity = open();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        final UploadVideoListFragment videos = tabs(activity).uploadVideoListFragment;
        // the device's camera, player and frame reader, for a 320x240 clip of one second
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // The width and height are set on every shadow player created from here on, matching
            // the clip ffmpeg writes below.
            ReflectionHelpers.setField(shadow, "videoWidth", 320);
            ReflectionHelpers.setField(shadow, "videoHeight", 240);
        });
        File video = capture(activity, out -> {
            // ffmpeg's lavfi testsrc source writes a one-second 320x240 test pattern at ten frames
            // per second in yuv420p. -y lets it overwrite the path the capture intent named, and a
            // non-zero exit fails the test.
            Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                    "testsrc=size=320x240:rate=10", "-t", "1", "-pix_fmt", "yuv420p", out.getPath()).inheritIO().start();
            assertEquals(0, p.waitFor());
            // MediaInfo(1000, 0) gives the clip a 1000 ms duration and no preparation delay, so a
            // player on this path prepares at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(out.getPath())),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
            // A 64x48 bitmap registered as the frame at time 0 gives the thumbnail reader
            // something to return for this path.
            ShadowMediaMetadataRetriever.addFrame(out.getPath(), 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        });
        nameAndClick("Stand video", R.id.bt_upload);
        until(() -> videos.adapter != null && videos.adapter.getCount() == 1
                && "Stand video".equals(videos.adapter.getItem(0).getCaption()));
        // The listed video carries a non-empty thumbnail value.
        assertFalse(videos.adapter.getItem(0).getFile_thumbnail().isEmpty());
        assertFalse("the recording is replaced by its compressed copy", video.exists());
    }

    /** Job 4: the recording is gone when the upload starts; ffmpeg can't run, and that is told. */
    @Test
    public void videoThatCannotBeCompressedIsReported() throws Exception {
        UploadFilesTabActivity activity = open();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        File video = capture(activity, out -> {
            // The recording is a JPEG, registered as a one-second clip with a frame so the capture
            // flow itself succeeds.
            jpeg(out);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(out.getPath())),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
            ShadowMediaMetadataRetriever.addFrame(out.getPath(), 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        });
        // delete must succeed, or the upload below would still find its input.
        assertTrue(video.delete());
        nameAndClick("Lost video", R.id.bt_upload);
        // The upload panel stays hidden and the compression error string is shown in a dialog.
        assertEquals(View.GONE, tabs(activity).uploadVideoListFragment.getView().findViewById(R.id.ll_upload).getVisibility());
        assertEquals(activity.getString(R.string.error_compressing_file), Wait.dialogMessage());
    }

    /** Job 5: 21 photos in two pages; two selected and deleted, then all. */
    @Test
    public void filesArePagedAndSelectedOnesDeleted() throws Exception {
        File jpeg = jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "seed.jpg"));
        // Twenty-one photos are posted straight to the upload endpoint as multipart parts project,
        // caption and f, and each must answer 201.
        for (int i = 1; i <= 21; i++) {
            assertEquals(201, HttpRequest.post(PreferenceUtils.getBaseUrl() + "/upload")
                    .header("sessionid", PreferenceUtils.getSessionToken()).part("project", "1")
                    .part("caption", "Photo " + i).part("f", "p" + i + ".jpg", "image/jpeg", jpeg).code());
        }
        UploadFilesTabActivity activity = open();
        final UploadPhotoListFragment photos = tabs(activity).uploadPhotoListFragment;
        // The first page shows 20 rows.
        until(() -> photos.adapter != null && photos.adapter.getCount() == 20);
        ListView list = photos.getView().findViewById(R.id.listView);
        // Selecting row 19, the last loaded one, makes the list fetch the next page, which brings
        // the 21st photo: 20 + 1 = 21.
        list.setSelection(19);
        until(() -> photos.adapter.getCount() == 21);

        // The first delete tap enters selection mode, two row clicks tick rows 0 and 1, the second
        // tap asks for confirmation and yes deletes them.
        shadowOf(activity).clickMenuItem(R.id.m_delete);
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        shadowOf(activity).clickMenuItem(R.id.m_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // 21 - 2 = 19 rows remain, both on screen and on the server.
        until(() -> photos.adapter.getCount() == 19);
        assertEquals(19, serverFiles(1).length());

        // cb_other selects every remaining row, so the same flow removes all 19.
        shadowOf(activity).clickMenuItem(R.id.m_delete);
        ((CheckBox) photos.getView().findViewById(R.id.cb_other)).performClick();
        shadowOf(activity).clickMenuItem(R.id.m_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        until(() -> photos.adapter.getCount() == 0);
        assertEquals(0, serverFiles(1).length());
    }

    /** The device's media store, which scans the camera's output file when the capture starts. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Any call is answered with the given path as a file Uri under EXTRA_STREAM. The other
         * members return null or 0, so call is the only one with an effect.
         */
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The screen is recreated while the camera app is in front; the photo still arrives and uploads. */
    @Test
    public void photoTakenAcrossARecreationIsUploaded() throws Exception {
        // Registering the provider under MediaStore.AUTHORITY routes this test's media store calls
        // to MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ActivityController<UploadFilesTabActivity> controller = Robolectric.buildActivity(UploadFilesTabActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UploadFilesTabActivity.class).putExtra("project_source", 1)).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.m_capture);
        // The capture intent is taken from the first instance and its output file is written
        // before recreation. The result is then delivered to the new instance, so the name dialog
        // can appear only if the output path outlived the recreation.
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        jpeg(new File(((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        UploadFilesTabActivity activity = controller.recreate().get();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        until(() -> ShadowDialog.getLatestDialog() instanceof UploadNameDialog && ShadowDialog.getLatestDialog().isShowing());
        nameAndClick("Shelf photo", R.id.bt_upload);
        final UploadPhotoListFragment photos = tabs(activity).uploadPhotoListFragment;
        until(() -> photos.adapter != null && photos.adapter.getCount() == 1
                && "Shelf photo".equals(photos.adapter.getItem(0).getCaption()));
    }

    /** After leaving the screen and coming back, delete still shows the check boxes on both tabs. */
    @Test
    public void selectionModeWorksAfterComingBack() throws Exception {
        ActivityController<UploadFilesTabActivity> controller = Robolectric.buildActivity(UploadFilesTabActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UploadFilesTabActivity.class).putExtra("project_source", 1)).setup();
        // A full pause, stop, restart, start and resume cycle runs before the delete tap.
        controller.pause().stop().restart().start().resume();
        shadowOf(controller.get()).clickMenuItem(R.id.m_delete);
        // Both tabs are checked, including the video tab that is not in front.
        for (Fragment tab : new Fragment[]{tabs(controller.get()).uploadPhotoListFragment, tabs(controller.get()).uploadVideoListFragment})
            assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.ll_check_box).getVisibility());
    }

    /** A list load while the video compresses, then the compression fails: declining deletes the recording. */
    @Test
    public void failedCompressionAfterAListLoadCanBeDeclined() throws Exception {
        // An older video is posted first, so the list load during compression has one row to
        // return.
        assertEquals(201, HttpRequest.post(PreferenceUtils.getBaseUrl() + "/upload").header("sessionid", PreferenceUtils.getSessionToken())
                .part("project", "1").part("caption", "Old video").part("f", "old.mp4", "video/mp4", "old").code());
        UploadFilesTabActivity activity = open();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        final UploadVideoListFragment videos = tabs(activity).uploadVideoListFragment;
        File video = capture(activity, out -> {
            // The recording is not a video, so compression can only fail.
            Files.write(out.toPath(), "not a video".getBytes());
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(out.getPath())),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
            ShadowMediaMetadataRetriever.addFrame(out.getPath(), 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        });
        // the recording arrives through a pipe, so ffmpeg waits for it while the list loads
        assertEquals(0, new ProcessBuilder("mkfifo", video.getPath() + ".fifo").start().waitFor());
        assertTrue(new File(video.getPath() + ".fifo").renameTo(video));
        nameAndClick("Stand video", R.id.bt_upload);
        SwipeRefreshLayout swipe = videos.getView().findViewById(R.id.ll_swipe_refresh);
        swipe.setRefreshing(true);
        videos.onRefresh();
        until(() -> !swipe.isRefreshing());
        // One row, the older video, while the new recording is still held back by the pipe.
        assertEquals(1, videos.adapter.getCount());
        // Opening the pipe for writing releases the waiting reader and lets compression fail on
        // the text.
        Thread camera = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(video)) {
                out.write("not a video".getBytes());
            } catch (Exception ignored) {
            }
        });
        // A daemon thread cannot keep the JVM running if its write never finds a reader.
        camera.setDaemon(true);
        camera.start();
        // The failure is offered in a SureDialog, and answering no deletes the recording.
        until(() -> ShadowDialog.getLatestDialog() instanceof SureDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        assertFalse(video.exists());
    }

    /**
     * Builds the screen through create, start and resume with project_source 1, the project every
     * test here uses.
     */
    public static UploadFilesTabActivity open() {
        return Robolectric.buildActivity(UploadFilesTabActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UploadFilesTabActivity.class).putExtra("project_source", 1))
                .setup().get();
    }

    /**
     * The pager's adapter exposes the photo and video tab fragments as fields.
     */
    static UploadFilesTabAdapter tabs(UploadFilesTabActivity activity) {
        return (UploadFilesTabAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
    }

    /**
     * Writes the captured media to the output file; record may throw so tests can run external
     * processes.
     */
    interface Camera {
        void record(File out) throws Exception;
    }

    /** Taps capture; the camera app writes the file the intent names and answers OK. */
    static File capture(UploadFilesTabActivity activity, Camera camera) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.m_capture);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The file goes to the EXTRA_OUTPUT path the screen put in its own intent, which is where
        // the screen later reads it.
        File out = new File(((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        camera.record(out);
        // The result carries an empty Intent, so the screen has to use the path it chose itself.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        until(() -> ShadowDialog.getLatestDialog() instanceof UploadNameDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return out;
    }

    public static void capturePhoto(UploadFilesTabActivity activity) throws Exception {
        capture(activity, UploadFilesTabActivityTest::jpeg);
    }

    public static void nameAndClick(String name, int button) {
        // Works on whichever dialog was shown last, so it must run while the name dialog is the
        // latest one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_message)).setText(name);
        dialog.findViewById(button).performClick();
    }

    static File jpeg(File out) throws Exception {
        // A new 64x48 RGB BufferedImage is all black, and ImageIO encodes it as a small valid
        // JPEG.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out;
    }

    /** The project's photos (is_image 1) as the server lists them. */
    public static JSONArray serverFiles(int project) throws Exception {
        // Only the results array of the server's JSON response is returned.
        return new JSONObject(HttpRequest.get(PreferenceUtils.getBaseUrl() + "/api/project_files/?is_image=1&project=" + project)
                .header("sessionid", PreferenceUtils.getSessionToken()).body()).getJSONArray("results");
    }
}
