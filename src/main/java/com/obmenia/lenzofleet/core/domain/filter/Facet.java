/*
 * Holds one facet value read from a JSON object, plus a selection flag for the client side. The
 * constructor copies the JSON fields once, and the setters change them afterwards. Being
 * Serializable, it can travel in Intent extras or Bundles.
 */
package com.obmenia.lenzofleet.core.domain.filter;

import com.obmenia.lenzofleet.util.JsonSingleHelper;

import java.io.Serializable;

import org.json.JSONObject;

public class Facet implements Serializable {


    private int id;
    private String facet_code;
    private int value_id;
    private String value;
    /**
     * Never read from JSON: it starts false and only setSelected changes it.
     */
    private boolean selected = false;

    public Facet(JSONObject jsonObject){

        // optInt gives 0 when "id" is absent or not numeric, so a missing id cannot be told apart
        // from id 0.
        this.id = jsonObject.optInt("id");
        // A missing or null value_id is stored as -1
        if(JsonSingleHelper.isNull(jsonObject.optString("value_id"))){
            this.value_id = -1;
        }else {
            this.value_id = jsonObject.optInt("value_id");
        }
        // optString gives "" rather than null for a missing key, so value and facet_code are
        // non-null after construction.
        this.value = jsonObject.optString("value");
        this.facet_code = jsonObject.optString("facet_code");

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getValue_id() {
        return value_id;
    }

    public void setValue_id(int value_id) {
        this.value_id = value_id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getFacet_code() {
        return facet_code;
    }

    public void setFacet_code(String facet_code) {
        this.facet_code = facet_code;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
