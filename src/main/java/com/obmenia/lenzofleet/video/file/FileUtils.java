package com.obmenia.lenzofleet.video.file;

import android.os.Environment;

import com.obmenia.lenzofleet.video.Config;

import java.io.File;

public class FileUtils {

    /**
     * Creates the compressed videos folder and its temp folder on external storage.
     */
    public static void createApplicationFolder() {
        File videos = new File(Environment.getExternalStorageDirectory(), Config.VIDEO_COMPRESSOR_COMPRESSED_VIDEOS_DIR);
        new File(videos, Config.VIDEO_COMPRESSOR_TEMP_DIR).mkdirs();
    }
}
