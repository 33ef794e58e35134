/*
 * Holds path constants for video storage: a compressed-videos folder path built from the
 * application directory name, and a temporary folder path.
 */
package com.obmenia.lenzofleet.video;

public class Config {

    public static final String VIDEO_COMPRESSOR_APPLICATION_DIR_NAME = "Obmenia";
    /**
     * Resolves to "/Obmenia Videos/".
     */
    public static final String VIDEO_COMPRESSOR_COMPRESSED_VIDEOS_DIR = "/" + VIDEO_COMPRESSOR_APPLICATION_DIR_NAME + " Videos/";
    public static final String VIDEO_COMPRESSOR_TEMP_DIR = "/Temp/";
}
