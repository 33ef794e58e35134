package com.obmenia.lenzofleet.core.domain;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One recorded check-in state of a promoter, or (built empty) one day row of the history list.
 */
public class History implements Serializable {
    private String status;
    private String time;

    public History() {
    }

    public History(JSONObject jsonObject) {
        this.status = jsonObject.optString("status");
        this.time = jsonObject.optString("time");
    }

    public String getStatus() {
        return status;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
