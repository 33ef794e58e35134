package com.obmenia.lenzofleet.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    private static final int MAX_UPLOAD_SIZE = 1280;

    /**
     * Shrinks a photo larger than 1280 pixels on a side, in place.
     */
    public static boolean getResizedImageFile(File file) throws IOException {
        return getResizedImageFile(file, MAX_UPLOAD_SIZE, MAX_UPLOAD_SIZE);
    }

    /**
     * Rewrites the JPEG in place so it fits within maxWidth x maxHeight, keeping its aspect.
     * Returns false, leaving the file as it is, when it already fits or cannot be decoded.
     */
    public static boolean getResizedImageFile(File file, int maxWidth, int maxHeight) throws IOException {
        return getResizedImageFile(file, file, maxWidth, maxHeight);
    }

    /**
     * Writes the image scaled to fit within maxWidth x maxHeight to out as a JPEG, keeping its
     * aspect. Returns false, writing nothing, when it already fits or cannot be decoded.
     */
    public static boolean getResizedImageFile(File file, File out, int maxWidth, int maxHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        if (options.outWidth <= 0 || (options.outWidth <= maxWidth && options.outHeight <= maxHeight)) {
            return false;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            return false;
        }
        float scale = Math.min(maxWidth / (float) options.outWidth, maxHeight / (float) options.outHeight);
        Bitmap resized = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(options.outWidth * scale)),
                Math.max(1, Math.round(options.outHeight * scale)), true);
        FileOutputStream stream = new FileOutputStream(out);
        try {
            resized.compress(Bitmap.CompressFormat.JPEG, 85, stream);
        } finally {
            stream.close();
        }
        return true;
    }
}
