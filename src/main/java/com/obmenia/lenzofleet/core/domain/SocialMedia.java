/*
 * Records which social media a person uses, as one boolean per platform plus a free-text other
 * entry, and turns them into a JSON string with upper-case keys. The result is text, so Promoter
 * embeds it as a string value under "social_media_used".
 */
package com.obmenia.lenzofleet.core.domain;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialMedia implements Serializable {

    private boolean whats_app;
    private boolean facebook;
    private String other;
    private boolean linked_in;
    private boolean g_plus;
    private boolean you_tube;
    private boolean myspace;
    private boolean twitter;
    /**
     * Written as "NON"; it is a separate flag, and neither its setter nor toJsonString clears the
     * platform flags when it is set.
     */
    private boolean non;

    /**
     * Every key is written on each call, with booleans false unless set, so the receiver always
     * sees all nine entries.
     */
    public String toJsonString() throws JSONException {
        JSONObject media= new JSONObject();
        media.put("NON",non);
        media.put("TWITTER",twitter);
        media.put("MYSPACE",myspace);
        media.put("YOUTUBE",you_tube);
        media.put("GPLUS",g_plus);
        media.put("LINKEDIN",linked_in);

        // An absent or empty other text is sent as "" so the "OTHER" key is never dropped; put
        // with a null value would remove it.
        if (TextUtils.isEmpty(other))
            media.put("OTHER","");
        else
            media.put("OTHER",other);
        media.put("FACEBOOK",facebook);
        media.put("WHATSAPP",whats_app);
        return media.toString();
    }

    public boolean isWhats_app() {
        return whats_app;
    }

    public void setWhats_app(boolean whats_app) {
        this.whats_app = whats_app;
    }

    public boolean isFacebook() {
        return facebook;
    }

    public void setFacebook(boolean facebook) {
        this.facebook = facebook;
    }

    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }

    public boolean isLinked_in() {
        return linked_in;
    }

    public void setLinked_in(boolean linked_in) {
        this.linked_in = linked_in;
    }

    public boolean isG_plus() {
        return g_plus;
    }

    public void setG_plus(boolean g_plus) {
        this.g_plus = g_plus;
    }

    public boolean isYou_tube() {
        return you_tube;
    }

    public void setYou_tube(boolean you_tube) {
        this.you_tube = you_tube;
    }

    public boolean isMyspace() {
        return myspace;
    }

    public void setMyspace(boolean myspace) {
        this.myspace = myspace;
    }

    public boolean isTwitter() {
        return twitter;
    }

    public void setTwitter(boolean twitter) {
        this.twitter = twitter;
    }

    public boolean isNon() {
        return non;
    }

    public void setNon(boolean non) {
        this.non = non;
    }
}
