package com.obmenia.lenzofleet.core.domain;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Named place reference (country, nationality or city). A null object leaves id 0 and name null.
 */
public class Country implements Serializable {
    private int id;
    private String name;

    public Country(JSONObject jsonObject) {
        if (jsonObject == null)
            return;
        this.id = jsonObject.optInt("id");
        this.name = jsonObject.optString("name");
    }

    public String getName() {
        return name;
    }

    /**
     * The reference as JSON text, e.g. {"id":1,"name":"Dubai"}.
     */
    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
