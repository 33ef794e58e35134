package com.obmenia.lenzofleet.core.domain;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Id and name of a selectable entry (project, city, channel, location) in the compose filters.
 */
public class BaseItem implements Serializable {
    private long id;
    private String name;
    /**
     * Local selection flag; the constructor does not read it from JSON.
     */
    private boolean is_selected = false;

    public BaseItem(JSONObject jsonObject) {
        this.id = jsonObject.optLong("id");
        this.name = jsonObject.optString("name");
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return is_selected;
    }

    public void setSelected(boolean is_selected) {
        this.is_selected = is_selected;
    }
}
