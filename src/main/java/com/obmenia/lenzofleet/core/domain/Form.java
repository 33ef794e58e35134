/*
 * Parses a form definition from a JSON object into scalar properties, the checked-in project and
 * location, a creation date and a list of fields sorted by their order. The constructor also keeps
 * the whole source object as a string in json, so the raw data stays available beside the parsed
 * values. The no-argument constructor leaves every field at its default, with formFields and json
 * null.
 */
package com.obmenia.lenzofleet.core.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class Form implements Serializable {
    private int status;
    private int channel_id;
    private String title;
    private int id;
    private String header;
    private List<FormField> formFields;
    private String json;

    public int getCheckedInProjectId() {
        return checkedInProjectId;
    }

    public void setCheckedInProjectId(int checkedInProjectId) {
        this.checkedInProjectId = checkedInProjectId;
    }

    public String getCheckedInProjectName() {
        return checkedInProjectName;
    }

    public void setCheckedInProjectName(String checkedInProjectName) {
        this.checkedInProjectName = checkedInProjectName;
    }

    public int getCheckedInLocationId() {
        return checkedInLocationId;
    }

    public void setCheckedInLocationId(int checkedInLocationId) {
        this.checkedInLocationId = checkedInLocationId;
    }

    public String getCheckedInLocationName() {
        return checkedInLocationName;
    }

    public void setCheckedInLocationName(String checkedInLocationName) {
        this.checkedInLocationName = checkedInLocationName;
    }

    private int checkedInProjectId;
    private int checkedInLocationId;
    private String checkedInProjectName;
    private String checkedInLocationName;

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    private String createdDate;


    /**
     * Missing scalar keys fall back to 0 for numbers and "" for strings, since every scalar read
     * uses the opt methods; only the fields block can throw.
     */
    public Form(JSONObject formJSONObject) throws Exception {
        this.status =formJSONObject.optInt("status");
        this.channel_id =formJSONObject.optInt("channel_id");
        this.title =formJSONObject.optString("title");
        this.id =formJSONObject.optInt("id");
        this.header =formJSONObject.optString("header");
        checkedInProjectId=formJSONObject.optInt("form_project_id");
        checkedInLocationId=formJSONObject.optInt("form_location_id");
        checkedInProjectName=formJSONObject.optString("form_project_name");
        checkedInLocationName=formJSONObject.optString("form_location_name");
        createdDate=formJSONObject.optString("form_created_date");
        // A missing "fields" key leaves formFields null, while a present but non-object value
        // gives an empty list, so callers must handle both null and empty.
        if (formJSONObject.has("fields")) {
            JSONObject fields = formJSONObject.optJSONObject("fields");
            // An empty array or null in "fields" gives an empty list.
            if (fields == null) fields = new JSONObject();
            formFields = new ArrayList<>();
            Iterator<String> keys = fields.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // getJSONObject throws JSONException when the value under a field key is not an
                // object, which aborts the whole constructor.
                formFields.add(new FormField(fields.getJSONObject(key)));
            }
            // A JSONObject's key order is not something to rely on, so sorting by getOrder fixes
            // the field order. For example, key "a" with order 2 and key "b" with order 1 end up
            // as b, then a.
            Collections.sort(formFields, new ComparatorCustom());
        }else {
            formFields = null;
        }
        this.json = formJSONObject.toString();
    }

    /**
     * Compares fields by the natural ordering of the values returned from getOrder; as an inner
     * class, each instance holds a reference to its enclosing Form.
     */
    public class ComparatorCustom implements Comparator<FormField> {
        @Override
        public int compare(FormField value1, FormField value2) {
            return value1.getOrder().compareTo(value2.getOrder());

        }

    }

    public Form() {
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getChannel_id() {
        return channel_id;
    }

    public void setChannel_id(int channel_id) {
        this.channel_id = channel_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public List<FormField> getFormFields() {
        return formFields;
    }

    public void setFormFields(List<FormField> formFields) {
        this.formFields = formFields;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
