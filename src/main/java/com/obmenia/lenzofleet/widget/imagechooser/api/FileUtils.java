package com.obmenia.lenzofleet.widget.imagechooser.api;

import android.os.Environment;

import java.io.File;

public class FileUtils {

    /**
     * The folder of that name on external storage, created if needed.
     */
    public static String getDirectory(String foldername) {
        File directory = new File(Environment.getExternalStorageDirectory(), foldername);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory.getAbsolutePath();
    }

    /**
     * The text after the last dot, e.g. "mp4" for "/a/b.mp4"; "" when there is none.
     */
    public static String getFileExtension(String filename) {
        int dot = filename.lastIndexOf('.');
        return dot < 0 ? "" : filename.substring(dot + 1);
    }
}
