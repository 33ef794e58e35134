package com.obmenia.lenzofleet.core.domain;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A promoter assigned to a project. In a project's "assignee" list it carries assignee_id, the
 * location and the report template (0 = no form); on a check-in it carries the promoter's id,
 * names, rank type and image.
 */
public class Assignee implements Serializable {
    private int id;
    private String first_name;
    private String last_name;
    private String type;
    private String image_url;
    private int assignee_id;
    private int location;
    private int report_template;

    public Assignee(JSONObject jsonObject) {
        this.id = jsonObject.optInt("id");
        this.first_name = jsonObject.optString("first_name");
        this.last_name = jsonObject.optString("last_name");
        this.type = jsonObject.optString("type");
        this.image_url = jsonObject.optString("image_url");
        this.assignee_id = jsonObject.optInt("assignee_id");
        this.location = jsonObject.optInt("location");
        this.report_template = jsonObject.optInt("report_template");
    }

    public int getId() {
        return id;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getType() {
        return type;
    }

    public String getImage_url() {
        return image_url;
    }

    public int getAssignee_id() {
        return assignee_id;
    }

    public int getLocation() {
        return location;
    }

    public int getReport_template() {
        return report_template;
    }
}
