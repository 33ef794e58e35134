/*
 * Records a video in two steps: choose(), then submit() once the camera returns. choose() fixes a
 * timestamped .mp4 path in the folder and asks the camera to record there. submit() checks that
 * file on a new thread, optionally writes a thumbnail, then calls the listener's onVideoChosen or
 * onError. filePath is the only state joining the two calls, so if the activity is rebuilt in
 * between, the path choose() returned must be passed to reinitialize() before submit(). The
 * listener is called on the worker thread.
 */
package com.obmenia.lenzofleet.widget.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Records a video with the camera (REQUEST_CAPTURE_VIDEO) into the given folder, makes a JPEG
 * thumbnail of its first frame, and hands both to the listener from a worker thread.
 */
public class VideoChooserManager {

    private final Activity activity;
    private final int type;
    private final String foldername;
    private final boolean shouldCreateThumbnails;
    private VideoChooserListener listener;
    private Bundle extras;
    /**
     * Set by choose() or reinitialize() and read by submit's worker thread.
     */
    private String filePath;

    public VideoChooserManager(Activity activity, int type, String foldername, boolean shouldCreateThumbnails) {
        this.activity = activity;
        this.type = type;
        this.foldername = foldername;
        this.shouldCreateThumbnails = shouldCreateThumbnails;
    }

    public void setVideoChooserListener(VideoChooserListener listener) {
        this.listener = listener;
    }

    /**
     * Extras for the camera intent, such as MediaStore.EXTRA_DURATION_LIMIT.
     */
    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    /**
     * Starts the camera and returns the path it records to; pass it to reinitialize when this
     * manager has to be rebuilt.
     */
    public String choose() throws Exception {
        // Only video capture is handled; any other request type fails here before an intent is
        // sent.
        if (type != ChooserType.REQUEST_CAPTURE_VIDEO) {
            throw new IllegalArgumentException("Cannot choose a video for request " + type);
        }
        // The name is "VID_" plus the current time in milliseconds plus ".mp4", inside the folder,
        // which is created if needed.
        filePath = FileUtils.getDirectory(foldername) + File.separator + "VID_" + System.currentTimeMillis() + ".mp4";
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // The caller's extras go in first, so the EXTRA_OUTPUT put next replaces any output they
        // carry.
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath)));
        // The request code is the type, so onActivityResult sees REQUEST_CAPTURE_VIDEO.
        activity.startActivityForResult(intent, type);
        return filePath;
    }

    public void reinitialize(String path) {
        filePath = path;
    }

    /**
     * Call from onActivityResult with a RESULT_OK result of the request started by choose().
     */
    public void submit(int requestCode, Intent data) {
        // requestCode and data are not read; the recording is found only through filePath.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null path, or no regular file at it, becomes an error instead of a
                    // ChosenVideo.
                    if (filePath == null || !new File(filePath).isFile()) {
                        listener.onError("No video was recorded");
                        return;
                    }
                    String thumbnail = null;
                    // With thumbnails off, thumbnail stays null and the ChosenVideo carries none.
                    if (shouldCreateThumbnails) {
                        thumbnail = createThumbnail(filePath);
                        if (thumbnail == null) {
                            listener.onError("Could not read the video");
                            return;
                        }
                    }
                    listener.onVideoChosen(new ChosenVideo(filePath, thumbnail));
                } catch (Exception e) {
                    // Any exception, from the retriever or from writing the thumbnail, reaches the
                    // listener as its message, which may be null.
                    listener.onError(e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Decodes the frame at time 0 microseconds; returns null when no frame can be decoded, which
     * submit reports as an unreadable video.
     */
    private String createThumbnail(String path) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame;
        try {
            retriever.setDataSource(path);
            frame = retriever.getFrameAtTime(0);
        } finally {
            // Releasing in finally frees the retriever even when setDataSource throws on a bad
            // file; the exception then goes on to submit's catch.
            retriever.release();
        }
        if (frame == null) {
            return null;
        }
        // The suffix is added to the full file name, so VID_1.mp4 gets VID_1.mp4_thumb.jpg beside
        // it.
        File file = new File(path + "_thumb.jpg");
        OutputStream out = new FileOutputStream(file);
        try {
            // JPEG at quality 90 out of 100.
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }
}
