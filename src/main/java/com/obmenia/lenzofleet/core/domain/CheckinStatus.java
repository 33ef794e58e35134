/*
 * Builds a check-in snapshot from one JSON object: a checked-in flag derived from "status", a
 * location id and name, an optional project id and title, and a time string. The constructor reads
 * every value once, and after that the values change only through the setters.
 */
package com.obmenia.lenzofleet.core.domain;

import com.obmenia.lenzofleet.util.JsonSingleHelper;

import java.io.Serializable;

import org.json.JSONObject;

public class CheckinStatus implements Serializable {
    private boolean is_checked_in;
    private int selected_location;
    private int checkedProjectId;
    private String checkedProjectTitle;
    private String locationName;

    public String getCheckedTime() {
        return checkedTime;
    }

    public void setCheckedTime(String checkedTime) {
        this.checkedTime = checkedTime;
    }

    private String checkedTime;

    public CheckinStatus(JSONObject object) {
        // The flag ends true only when the helper does not report the status as null and the text
        // is neither empty nor contains "CHECKED_OUT". For example, "CHECKED_IN" gives true, while
        // "CHECKED_OUT" gives false because the inner branch then leaves the default false.
        if (!JsonSingleHelper.isNull(object.optString("status"))) {
            if (!(object.optString("status").contains("CHECKED_OUT")) && !(object.optString("status").equals(""))) {
                is_checked_in = true;
            }
        } else {
            is_checked_in = false;
        }
        // optInt gives 0 when "location" is missing or not numeric.
        selected_location = object.optInt("location");
        // Without a "project" key the id stays 0 and the title stays null; a project object
        // lacking "id" also gives 0.
        if (object.has("project")) {
            checkedProjectId = object.optJSONObject("project").optInt("id");
            checkedProjectTitle = object.optJSONObject("project").optString("title");
        }
        locationName = object.optString("location_name");

        // optString gives "" rather than null for a missing "time".
        checkedTime = object.optString("time");
    }

    public boolean is_checked_in() {
        return is_checked_in;
    }

    public void setIs_checked_in(boolean is_checked_in) {
        this.is_checked_in = is_checked_in;
    }

    public int getSelected_location() {
        return selected_location;
    }

    public void setSelected_location(int selected_location) {
        this.selected_location = selected_location;
    }

    public String getCheckedProjectTitle() {
        return checkedProjectTitle;
    }

    public void setCheckedProjectTitle(String checkedProjectTitle) {
        this.checkedProjectTitle = checkedProjectTitle;
    }

    public int getCheckedProjectId() {
        return checkedProjectId;
    }

    public void setCheckedProjectId(int checkedProjectId) {
        this.checkedProjectId = checkedProjectId;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }
}
