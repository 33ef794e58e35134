/*
 * Parses one report form field from JSON: its metadata, the optional choice list and, for a saved
 * draft, the stored answer. The constructor splits the draft's values text into two parts: ticked
 * choices go into the values map, and a free-text other answer goes into value. Both parts are
 * then read and replaced through the getters and setters.
 */
package com.obmenia.lenzofleet.core.domain;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One input of a report form. "value" and "values" are present only in a saved draft, where
 * "values" holds the ticked choices and any "other" text joined with commas; an item that is not
 * among the choices is read back as the "other" value.
 */
public class FormField implements Serializable {
    private int id;
    private String slug;
    private String label;
    private int field_type;
    private Integer order;
    private boolean required;
    private String help_text;
    private String default_value;
    private String placeholder_text;
    private String[] choices;
    private String value;
    private HashMap<String, String> values = new HashMap<>();

    public FormField(JSONObject object) {
        id = object.optInt("id");
        slug = object.optString("slug");
        label = object.optString("label");
        field_type = object.optInt("field_type");
        // optInt yields 0 when the key is missing, so order is never null after parsing.
        order = object.optInt("order");
        required = object.optBoolean("required");
        help_text = object.optString("help_text");
        default_value = object.optString("default_value");
        placeholder_text = object.optString("placeholder_text");
        JSONArray array = object.optJSONArray("choices");
        if (array != null) {
            choices = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                choices[i] = array.optString(i);
            }
        }
        // value is first set from "value" and may be overwritten below by an item that is not a
        // choice.
        value = object.optString("value");
        // A missing or empty values key gives optString's empty string, which splits into one
        // empty item that the check below skips. Example: with choices [Red, Blue], values
        // "Red,Teal" puts Red in the map and leaves value as Teal; with several unknown items, the
        // last one wins.
        for (String item : object.optString("values").split(",")) {
            if (TextUtils.isEmpty(item)) {
                continue;
            }
            // Without a choices array, every item counts as ticked.
            if (choices == null || Arrays.asList(choices).contains(item)) {
                values.put(item, item);
            } else {
                value = item;
            }
        }
    }

    public int getId() {
        return id;
    }

    public String getSlug() {
        return slug;
    }

    public String getLabel() {
        return label;
    }

    public int getField_type() {
        return field_type;
    }

    public Integer getOrder() {
        return order;
    }

    public boolean isRequired() {
        return required;
    }

    public String getHelp_text() {
        return help_text;
    }

    public String getDefault_value() {
        return default_value;
    }

    public String getPlaceholder_text() {
        return placeholder_text;
    }

    public String[] getChoices() {
        return choices;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public HashMap<String, String> getValues() {
        return values;
    }

    public void setValues(HashMap<String, String> values) {
        this.values = values;
    }
}
