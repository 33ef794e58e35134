/*
 * Carries one recording from VideoChooserManager to the compression step. The capture path and
 * thumbnail are fixed when the object is built. Callers set the compression settings and the
 * output path afterwards, and MediaController replaces the input path before it builds the FFmpeg
 * command. The constructor is package-private, so only this package creates instances.
 */
package com.obmenia.lenzofleet.widget.imagechooser.api;

/**
 * A captured video with its thumbnail, plus the settings its compression uses (size in pixels,
 * start and duration in milliseconds) and the compressed output's path.
 */
public class ChosenVideo {

    private String videoFilePath;
    /**
     * Null when the manager was asked not to make thumbnails.
     */
    private final String thumbnailPath;
    /**
     * Null until a caller sets it; it is read after compression to find the result file.
     */
    private String outVideoFileName;
    /**
     * The numeric settings default to 0 until a setter is called.
     */
    private long videoDuration;
    private long videoStart;
    private int videoHeight;
    private int videoWidth;
    private int videoQual;

    ChosenVideo(String videoFilePath, String thumbnailPath) {
        this.videoFilePath = videoFilePath;
        this.thumbnailPath = thumbnailPath;
    }

    public String getVideoFilePath() {
        return videoFilePath;
    }

    /**
     * MediaController overwrites this with the path it is given, so the value set at construction
     * is not always the file that gets compressed.
     */
    public void setVideoFilePath(String videoFilePath) {
        this.videoFilePath = videoFilePath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public String getOutVideoFileName() {
        return outVideoFileName;
    }

    public void setOutVideoFileName(String outVideoFileName) {
        this.outVideoFileName = outVideoFileName;
    }

    public long getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(long videoDuration) {
        this.videoDuration = videoDuration;
    }

    public long getVideoStart() {
        return videoStart;
    }

    public void setVideoStart(long videoStart) {
        this.videoStart = videoStart;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public void setVideoQual(int videoQual) {
        this.videoQual = videoQual;
    }
}
