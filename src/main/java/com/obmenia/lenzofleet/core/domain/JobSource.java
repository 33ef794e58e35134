/*
 * Holds the recruitment channels a person reports, as boolean flags plus free-text "other", and
 * serializes them into a JSON string under upper-case keys.
 */
package com.obmenia.lenzofleet.core.domain;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class JobSource implements Serializable {
    private boolean web_site;
    private boolean flayer;
    private boolean friend;
    private String other;
    private boolean facebook;

    /**
     * Returns JSON text rather than an object, so a parent that puts it into another JSONObject
     * stores it as a quoted string value, as Promoter does.
     */
    public String toJsonString() throws JSONException {
        JSONObject source= new JSONObject();
        source.put("WEBSITE",web_site);
        source.put("FLAYER",flayer);
        source.put("FRIEND",friend);
        // TextUtils.isEmpty treats null and "" alike, so "OTHER" is always present, written as ""
        // when no text was set.
        if (TextUtils.isEmpty(other))
            source.put("OTHER","");
        else
            source.put("OTHER",other);

        source.put("FACEBOOK",facebook);

        return source.toString();
    }

    public boolean isWeb_site() {
        return web_site;
    }

    public void setWeb_site(boolean web_site) {
        this.web_site = web_site;
    }

    public boolean isFlayer() {
        return flayer;
    }

    public void setFlayer(boolean flayer) {
        this.flayer = flayer;
    }

    public boolean isFriend() {
        return friend;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }

    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }

    public boolean isFacebook() {
        return facebook;
    }

    public void setFacebook(boolean facebook) {
        this.facebook = facebook;
    }
}
