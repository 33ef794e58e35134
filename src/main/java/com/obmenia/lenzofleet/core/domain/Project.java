/*
 * Parses a listed project, with its dates, day times and optional manager, from JSON into
 * read-only fields. Only id and header_title can be set afterwards, which is all the empty
 * constructor needs for a header row.
 */
package com.obmenia.lenzofleet.core.domain;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Project as listed. A Project built empty with a negative id and a header_title is a group
 * header row in a grouped list.
 */
public class Project implements Serializable {
    private long id;
    private String name;
    private String status;
    private String start_date;
    private String end_date;
    /**
     * Minutes of the day.
     */
    private int start_time;
    /**
     * Read with optInt like start_time, so a missing value is 0.
     */
    private int end_time;
    private User manager;
    private String header_title;

    public Project() {
    }

    public Project(JSONObject jsonObject) {
        // A missing id reads as 0, never negative, so a parsed project cannot be taken for a
        // header row by its id.
        this.id = jsonObject.optLong("id");
        this.name = jsonObject.optString("name");
        this.status = jsonObject.optString("status");
        this.start_date = jsonObject.optString("start_date");
        this.end_date = jsonObject.optString("end_date");
        this.start_time = jsonObject.optInt("start_time");
        this.end_time = jsonObject.optInt("end_time");
        // manager stays null when the key is missing or not an object, so callers must check it.
        JSONObject managerJson = jsonObject.optJSONObject("manager");
        if (managerJson != null)
            this.manager = new User(managerJson);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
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

    public User getManager() {
        return manager;
    }

    public String getHeader_title() {
        return header_title;
    }

    public void setHeader_title(String header_title) {
        this.header_title = header_title;
    }
}
