/*
 * Holds a user account, either parsed from JSON or built empty and filled through setters. role
 * and type stay raw strings, with no parsing and no check against the listed values. Every field
 * except type has a setter, and is_selected is always local state.
 */
package com.obmenia.lenzofleet.core.domain;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * User account as the server lists it. role is one of 1_ADMIN, 2_PM, 3_COORDINATOR, 4_MEMBER,
 * 5_CUSTOMER, 6_PROMOTER; type is a promoter's rank.
 */
public class User implements Serializable {
    /**
     * 0 when the JSON lacks "id", and also for a User made with the no-argument constructor.
     */
    private long id;
    private String name;
    private String first_name;
    private String last_name;
    private String email;
    private String role;
    private String type;
    private String image;
    /**
     * False when "is_active" is missing; optBoolean also accepts the strings "true" and "false".
     */
    private boolean is_active;
    private String last_login;
    /**
     * Local selection flag; the constructor does not read it from JSON.
     */
    private boolean is_selected = false;

    /**
     * Leaves every String field null, while the JSON constructor gives "" for missing keys, so
     * callers may meet either value.
     */
    public User() {
    }

    /**
     * Missing text keys become "".
     */
    public User(JSONObject jsonObject) {
        // A null jsonObject throws NullPointerException on this first read.
        this.id = jsonObject.optLong("id");
        this.name = jsonObject.optString("name");
        this.first_name = jsonObject.optString("first_name");
        this.last_name = jsonObject.optString("last_name");
        this.email = jsonObject.optString("email");
        // Kept exactly as the server sends it, prefix included, e.g. "4_MEMBER", with no check
        // that it is one of the listed values.
        this.role = jsonObject.optString("role");
        this.type = jsonObject.optString("type");
        this.image = jsonObject.optString("image");
        this.is_active = jsonObject.optBoolean("is_active");
        this.last_login = jsonObject.optString("last_login");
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

    public void setName(String name) {
        this.name = name;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getType() {
        return type;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isIs_active() {
        return is_active;
    }

    public void setIs_active(boolean is_active) {
        this.is_active = is_active;
    }

    public String getLast_login() {
        return last_login;
    }

    public void setLast_login(String last_login) {
        this.last_login = last_login;
    }

    /**
     * These accessors read and write is_selected; their names drop the is_ prefix that isIs_active
     * keeps.
     */
    public boolean isSelected() {
        return is_selected;
    }

    public void setSelected(boolean is_selected) {
        this.is_selected = is_selected;
    }
}
