/*
 * Builds a read-only sender from a JSON object: fields are set only in the constructor and exposed
 * through getters, with no setters.
 */
package com.obmenia.lenzofleet.core.domain;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Person who sent a message. A null object (no "sender" key) leaves every field unset.
 */
public class Sender implements Serializable {
    private long id;
    private String name;
    private String image;
    private String role;

    public Sender(JSONObject jsonObject) {
        if (jsonObject == null)
            return;
        // A missing "id" gives 0, and each missing text key below gives "" rather than null.
        this.id = jsonObject.optLong("id");
        this.name = jsonObject.optString("name");
        this.image = jsonObject.optString("image");
        this.role = jsonObject.optString("role");
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getRole() {
        return role;
    }
}
