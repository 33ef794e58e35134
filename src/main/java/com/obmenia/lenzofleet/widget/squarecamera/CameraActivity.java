/*
 * Ties the camera to the activity lifecycle: it is opened in onResume and released in onPause. The
 * preview starts once both a camera and a surface holder exist, whichever of onResume or
 * surfaceCreated comes last. The capture button calls takePicture with this activity as the JPEG
 * callback. onPictureTaken writes the bytes to the app's internal files directory and ends the
 * screen.
 */
package com.obmenia.lenzofleet.widget.squarecamera;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.obmenia.lenzofleet.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Square camera screen: the camera preview in a square and a capture button. The picture is saved
 * to a file in the app folder and the screen finishes with RESULT_OK and the file's Uri as data.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback, Camera.PictureCallback {

    private static final String TAG = "CameraActivity";

    /**
     * Null while closed or when opening failed; every use checks for null.
     */
    private Camera camera;
    /**
     * Non-null only between surfaceCreated and surfaceDestroyed.
     */
    private SurfaceHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.squarecamera_activity);

        SurfaceView preview = (SurfaceView) findViewById(R.id.camera_preview);
        // Square: as high as the screen is wide.
        preview.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels;
        preview.getHolder().addCallback(this);

        findViewById(R.id.capture_image_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (camera != null) {
                    // Disabling the button stops a second tap from calling takePicture during a
                    // capture; the screen finishes afterwards, so the button is never re-enabled.
                    v.setEnabled(false);
                    // The shutter and raw callbacks are null; only the JPEG callback is given.
                    camera.takePicture(null, null, CameraActivity.this);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open() opens the first back-facing camera and returns null when there is
            // none; it throws when the camera is in use, which is logged here.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera not available", e);
        }
        // If the surface already exists, surfaceCreated will not fire for it again, so the preview
        // starts here; otherwise surfaceCreated starts it.
        if (holder != null)
            startPreview();
    }

    @Override
    protected void onPause() {
        // Releasing frees the camera for other apps, and clearing the field makes the later
        // callbacks see no camera.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void startPreview() {
        if (camera == null)
            return;
        try {
            // Turns the preview 90 degrees for portrait; it does not rotate the saved JPEG.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Preview failed", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the holder keeps onResume from pointing a new camera at a destroyed surface.
        this.holder = null;
        if (camera != null)
            camera.stopPreview();
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // getFilesDir() is the app's private internal storage, named by the current time in
        // milliseconds.
        File file = new File(getFilesDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
            // A plain path Uri, the form the image chooser hands over too.
            setResult(RESULT_OK, new Intent().setData(Uri.parse(file.getPath())));
        } catch (IOException e) {
            Log.e(TAG, "Saving the picture failed", e);
            // On a write failure the caller gets RESULT_CANCELED with no data.
            setResult(RESULT_CANCELED);
        }
        // Runs on both paths, so each screen takes at most one picture.
        finish();
    }
}
