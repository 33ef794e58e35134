/*
 * Holds one project file in two roles. The JSON constructor fills the four server fields (id,
 * caption, time, thumbnail path), which have no setters and so never change afterwards. The
 * no-argument constructor starts an empty item whose local fields callers fill through setters.
 * The selection and display flags both start false.
 */
package com.obmenia.lenzofleet.core.domain;

import com.obmenia.lenzofleet.widget.imagechooser.api.ChosenVideo;

import java.io.File;

import org.json.JSONObject;

/**
 * A project file: either an entry of the server's file list, or a local photo or video being
 * uploaded (name, description, position and the chosen file).
 */
public class UploadFile {
    private long id;
    private String caption;
    private String time;
    private String file_thumbnail;

    // local state
    private boolean selected = false;
    private boolean showFile = false;
    /**
     * Local files set by callers before an upload; nothing here checks that they exist.
     */
    private File upload_file;
    private File upload_thumbnail;
    private String name;
    private String description;
    /**
     * Kept as float, so a coordinate keeps only about seven significant digits, e.g. 52.123456
     * survives but finer digits may be rounded.
     */
    private float lat;
    private float lon;
    /**
     * Set by callers on its own; it is not derived from whether chosenVideo is set.
     */
    private boolean image;
    private ChosenVideo chosenVideo;

    public UploadFile() {
    }

    /**
     * Missing keys give 0 for id and "" for the text fields; a null object throws
     * NullPointerException here, unlike Sender, which accepts null.
     */
    public UploadFile(JSONObject object) {
        id = object.optLong("id");
        caption = object.optString("caption");
        time = object.optString("time");
        file_thumbnail = object.optString("file_thumbnail");
    }

    public long getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }

    public String getTime() {
        return time;
    }

    public String getFile_thumbnail() {
        return file_thumbnail;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isShowFile() {
        return showFile;
    }

    public void setShowFile(boolean showFile) {
        this.showFile = showFile;
    }

    public File getUpload_file() {
        return upload_file;
    }

    public void setUpload_file(File upload_file) {
        this.upload_file = upload_file;
    }

    public File getUpload_thumbnail() {
        return upload_thumbnail;
    }

    public void setUpload_thumbnail(File upload_thumbnail) {
        this.upload_thumbnail = upload_thumbnail;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public float getLat() {
        return lat;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    public float getLon() {
        return lon;
    }

    public void setLon(float lon) {
        this.lon = lon;
    }

    public boolean isImage() {
        return image;
    }

    public void setImage(boolean image) {
        this.image = image;
    }

    public ChosenVideo getChosenVideo() {
        return chosenVideo;
    }

    public void setChosenVideo(ChosenVideo chosenVideo) {
        this.chosenVideo = chosenVideo;
    }
}
