package com.obmenia.lenzofleet.core.domain;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A promoter's check-in state at a location: CHECKED_IN, CHECKED_OUT, OK (still there) or a
 * *_WRONG_LOCATION / OUT_OF_REACH variant. Built empty it is either a check-in to post (status,
 * project_id, lat, lon) or, with a negative id and a header_title, a group header row.
 */
public class CheckIn implements Serializable {
    private int id;
    private String status;
    private double lat;
    private double lon;
    /**
     * Id of the location checked in at.
     */
    private int location;
    private String app_version_dev_info;
    private Assignee assignee;
    private int assignee_id;
    private Project project;
    private int project_id;
    private String header_title;
    /**
     * Local selection flag; the constructor does not read it from JSON.
     */
    private boolean checked = false;

    public CheckIn() {
    }

    /**
     * A list entry and a single check-in share the same keys, so isSingle changes nothing read.
     * project_id is taken from the nested project.
     */
    public CheckIn(JSONObject jsonObject, boolean isSingle) {
        this.id = jsonObject.optInt("id");
        this.status = jsonObject.optString("status");
        this.lat = jsonObject.optDouble("lat");
        this.lon = jsonObject.optDouble("lon");
        this.location = jsonObject.optInt("location");
        this.app_version_dev_info = jsonObject.optString("app_version_dev_info");
        JSONObject assigneeJson = jsonObject.optJSONObject("assignee");
        if (assigneeJson != null)
            this.assignee = new Assignee(assigneeJson);
        JSONObject projectJson = jsonObject.optJSONObject("project");
        if (projectJson != null) {
            this.project = new Project(projectJson);
            this.project_id = (int) project.getId();
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public int getLocation() {
        return location;
    }

    public String getApp_version_dev_info() {
        return app_version_dev_info;
    }

    public Assignee getAssignee() {
        return assignee;
    }

    public void setAssignee_id(int assignee_id) {
        this.assignee_id = assignee_id;
    }

    public Project getProject() {
        return project;
    }

    public int getProject_id() {
        return project_id;
    }

    public void setProject_id(int project_id) {
        this.project_id = project_id;
    }

    public String getHeader_title() {
        return header_title;
    }

    public void setHeader_title(String header_title) {
        this.header_title = header_title;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
