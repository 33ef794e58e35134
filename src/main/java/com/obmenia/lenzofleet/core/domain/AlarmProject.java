/*
 * Holds the project, location and time of one scheduled end-of-day alarm, and converts it to and
 * from a flat JSON object with snake_case keys. The keys written by toJson are exactly the keys
 * the JSON constructor reads. A saved alarm therefore comes back field for field, except that a
 * null string comes back empty.
 */
package com.obmenia.lenzofleet.core.domain;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The alarm set for the end of the checked-in project's day, saved in preferences as the JSON
 * from toJson and read back through the JSON constructor.
 */
public class AlarmProject implements Serializable {
    private int projectId;
    private String projectName;
    private int locationId;
    private String locationName;
    private String dateString;
    private long dateTimeMillis;

    public AlarmProject() {
    }

    /**
     * Missing keys fall back to the org.json defaults: 0 for the ids and the millis, and an empty
     * string for the texts.
     */
    public AlarmProject(JSONObject jsonObject) {
        this.projectId = jsonObject.optInt("project_id");
        this.projectName = jsonObject.optString("project_name");
        this.locationId = jsonObject.optInt("location_id");
        this.locationName = jsonObject.optString("location_name");
        this.dateString = jsonObject.optString("date_string");
        this.dateTimeMillis = jsonObject.optLong("date_time_millis");
    }

    /**
     * Android's JSONObject drops a key whose value is null, so an unset name or date string is
     * absent from the output and reads back as an empty string.
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("project_id", projectId);
            jsonObject.put("project_name", projectName);
            jsonObject.put("location_id", locationId);
            jsonObject.put("location_name", locationName);
            jsonObject.put("date_string", dateString);
            jsonObject.put("date_time_millis", dateTimeMillis);
        } catch (JSONException e) {
            // A failed put only logs the stack trace; the text returned then holds just the keys
            // written before the failure.
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }

    public long getDateTimeMillis() {
        return dateTimeMillis;
    }

    public void setDateTimeMillis(long dateTimeMillis) {
        this.dateTimeMillis = dateTimeMillis;
    }
}
