/*
 * Reads one check-in place, with its id, name and coordinates, from a JSON object.
 */
package com.obmenia.lenzofleet.core.domain;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A place where promoters check in, with its coordinates.
 */
public class Location implements Serializable {
    private int id;
    private String name;
    private double lat;
    private double lon;

    public Location(JSONObject jsonObject) {
        // A missing id reads as 0.
        this.id = jsonObject.optInt("id");
        this.name = jsonObject.optString("name");
        // optDouble returns NaN for a missing or non-numeric coordinate, so callers see NaN rather
        // than 0.
        this.lat = jsonObject.optDouble("lat");
        this.lon = jsonObject.optDouble("lon");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
