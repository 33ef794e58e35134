/*
 * Parses the project detail response into scalar fields, lists of names, and nested user and
 * assignee objects. Every name list and the assignee list is always a non-null list, empty when
 * its key is missing. By contrast, project_manager, project_coordinators and
 * update_location_interval stay null when absent. form_locations starts empty and is the only list
 * with a setter, and getJsonObjectStatusClosed builds the request body separately from the parsed
 * data.
 */
package com.obmenia.lenzofleet.core.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Project details. customer, manager and channel are names; start_time and end_time are minutes
 * of the day; update_location_interval is in minutes. form_locations are the current user's
 * assigned locations, set after parsing.
 */
public class ProjectInfo implements Serializable {
    private int id;
    private String title;
    private String status;
    private String customer;
    private String manager;
    private String channel;
    private String start_date;
    private String end_date;
    private int start_time;
    private int end_time;
    private Integer update_location_interval;
    private List<String> cities;
    private List<String> locations;
    private List<String> coordinators;
    private List<String> supervisors;
    private User project_manager;
    private List<User> project_coordinators;
    private List<Assignee> assignee;
    /**
     * Not read from JSON; it starts empty so that getForm_locations is non-null until
     * setForm_locations replaces it, which may pass null.
     */
    private List<Location> form_locations = new ArrayList<>();

    public ProjectInfo(JSONObject jsonObject) {
        // Missing ids and times read as 0 and missing texts as empty strings, the org.json
        // defaults.
        this.id = jsonObject.optInt("id");
        this.title = jsonObject.optString("title");
        this.status = jsonObject.optString("status");
        this.customer = jsonObject.optString("customer");
        this.manager = jsonObject.optString("manager");
        this.channel = jsonObject.optString("channel");
        this.start_date = jsonObject.optString("start_date");
        this.end_date = jsonObject.optString("end_date");
        this.start_time = jsonObject.optInt("start_time");
        this.end_time = jsonObject.optInt("end_time");
        // Stays null when the key is missing or not a number.
        if (jsonObject.opt("update_location_interval") instanceof Number)
            this.update_location_interval = jsonObject.optInt("update_location_interval");
        // strings turns a missing array into an empty list and any non-string entry into its text
        // form; for example, [3, "Dubai"] gives "3" and "Dubai".
        this.cities = strings(jsonObject.optJSONArray("cities"));
        this.locations = strings(jsonObject.optJSONArray("locations"));
        this.coordinators = strings(jsonObject.optJSONArray("coordinators"));
        this.supervisors = strings(jsonObject.optJSONArray("supervisors"));
        JSONObject managerJson = jsonObject.optJSONObject("project_manager");
        if (managerJson != null)
            this.project_manager = new User(managerJson);
        // Unlike the lists above, project_coordinators is left null when the key is missing, so
        // callers must tell a missing key from an empty array.
        JSONArray coordinatorsJson = jsonObject.optJSONArray("project_coordinators");
        if (coordinatorsJson != null) {
            this.project_coordinators = new ArrayList<>();
            for (int i = 0; i < coordinatorsJson.length(); i++)
                project_coordinators.add(new User(coordinatorsJson.optJSONObject(i)));
        }
        // assignee is created before the key is checked, so it is empty rather than null when the
        // key is absent.
        this.assignee = new ArrayList<>();
        JSONArray assigneeJson = jsonObject.optJSONArray("assignee");
        if (assigneeJson != null)
            for (int i = 0; i < assigneeJson.length(); i++)
                assignee.add(new Assignee(assigneeJson.optJSONObject(i)));
    }

    /**
     * Each call returns a fresh list, which the instance keeps and hands out through its getter.
     */
    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null)
            for (int i = 0; i < array.length(); i++)
                list.add(array.optString(i));
        return list;
    }

    /**
     * Body that signs the project off: {"status":"CLOSED"}.
     */
    public JSONObject getJsonObjectStatusClosed() throws JSONException {
        // A new object on each call, independent of this instance's own status field.
        return new JSONObject().put("status", "CLOSED");
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getStatus() {
        return status;
    }

    public String getCustomer() {
        return customer;
    }

    public String getManager() {
        return manager;
    }

    public String getChannel() {
        return channel;
    }

    public String getStart_date() {
        return start_date;
    }

    public String getEnd_date() {
        return end_date;
    }

    public int getStart_time() {
        return start_time;
    }

    public int getEnd_time() {
        return end_time;
    }

    /**
     * A fractional interval such as 2.5 was truncated to 2 by optInt when parsed; null means the
     * response carried no usable number.
     */
    public Integer getUpdateLocationInterval() {
        return update_location_interval;
    }

    public List<String> getCities() {
        return cities;
    }

    public List<String> getLocations() {
        return locations;
    }

    public List<String> getCoordinators() {
        return coordinators;
    }

    public List<String> getSupervisors() {
        return supervisors;
    }

    public User getProject_manager() {
        return project_manager;
    }

    public List<User> getProject_coordinators() {
        return project_coordinators;
    }

    /**
     * Returns the list itself, so changes made by the caller change this object.
     */
    public List<Assignee> getAssignee() {
        return assignee;
    }

    public List<Location> getForm_locations() {
        return form_locations;
    }

    /**
     * Replaces the reference without copying, so later changes to the caller's list show here.
     */
    public void setForm_locations(List<Location> form_locations) {
        this.form_locations = form_locations;
    }
}
