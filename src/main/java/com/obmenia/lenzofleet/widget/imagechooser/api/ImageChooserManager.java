package com.obmenia.lenzofleet.widget.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.obmenia.lenzofleet.util.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a photo with the camera (REQUEST_CAPTURE_PICTURE) or picks one from the gallery
 * (REQUEST_PICK_PICTURE) into the given folder, and hands it to the listener from a worker thread.
 */
public class ImageChooserManager {

    private static final int THUMBNAIL_SMALL_SIZE = 300;

    private final Activity activity;
    private final int type;
    private final String foldername;
    private final boolean shouldCreateThumbnails;
    private ImageChooserListener listener;
    private String filePath;

    public ImageChooserManager(Activity activity, int type, String foldername, boolean shouldCreateThumbnails) {
        this.activity = activity;
        this.type = type;
        this.foldername = foldername;
        this.shouldCreateThumbnails = shouldCreateThumbnails;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the camera or the gallery. Returns the path the camera writes to (null for the
     * gallery); pass it to reinitialize when this manager has to be rebuilt.
     */
    public String choose() throws Exception {
        Intent intent;
        if (type == ChooserType.REQUEST_CAPTURE_PICTURE) {
            filePath = FileUtils.getDirectory(foldername) + File.separator + "IMG_" + System.currentTimeMillis() + ".jpg";
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath)));
        } else if (type == ChooserType.REQUEST_PICK_PICTURE) {
            filePath = null;
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        } else {
            throw new IllegalArgumentException("Cannot choose an image for request " + type);
        }
        activity.startActivityForResult(intent, type);
        return filePath;
    }

    public void reinitialize(String path) {
        filePath = path;
    }

    /**
     * Call from onActivityResult with a RESULT_OK result of the request started by choose().
     */
    public void submit(int requestCode, final Intent data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = filePath;
                    if (type == ChooserType.REQUEST_PICK_PICTURE) {
                        path = copyToFolder(data.getData());
                    }
                    if (path == null || !new File(path).isFile()) {
                        listener.onError("No image was taken");
                        return;
                    }
                    String small = shouldCreateThumbnails ? createThumbnail(path) : path;
                    listener.onImageChosen(new ChosenImage(path, small));
                } catch (Exception e) {
                    listener.onError(e.getMessage());
                }
            }
        }).start();
    }

    private String copyToFolder(Uri uri) throws Exception {
        File file = new File(FileUtils.getDirectory(foldername), "IMG_" + System.currentTimeMillis() + ".jpg");
        InputStream in = activity.getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
        return file.getAbsolutePath();
    }

    /**
     * Writes a copy scaled down to THUMBNAIL_SMALL_SIZE beside the image; an image that is small
     * enough, or cannot be decoded, is its own thumbnail.
     */
    private String createThumbnail(String path) throws Exception {
        File file = new File(new File(path).getParentFile(), "thumb_small_" + new File(path).getName());
        return ImageUtils.getResizedImageFile(new File(path), file, THUMBNAIL_SMALL_SIZE, THUMBNAIL_SMALL_SIZE)
                ? file.getAbsolutePath() : path;
    }
}
