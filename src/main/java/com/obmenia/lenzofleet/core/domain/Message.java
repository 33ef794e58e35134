/*
 * Represents one message parsed from JSON in one of two shapes: a list entry, which carries a
 * slug, or a single full message, which carries content, recipient, like and dislike counts and a
 * modified time. Both shapes read the common properties: subject, sender, timestamps, and the
 * read, draft and notification flags. The selection flag is local state that no JSON key sets, and
 * Message(long id) builds a shell holding only the id.
 */
package com.obmenia.lenzofleet.core.domain;

import java.io.Serializable;

import org.json.JSONObject;

public class Message implements Serializable {

   private long id;
    private String subject;
    private String slug;
    private Sender sender;
    private boolean is_sent;
   private String sent_time;
   private String created;
    private boolean is_draft;
    private boolean is_push_notification;
    private boolean is_email_notification;
   /**
    * Boxed, so a message made with Message(long id) has no liked or disliked value at all, while
    * the JSON constructor always stores true or false.
    */
   private Boolean liked;
private Boolean disliked;
   private boolean read;
   /**
    * Starts false and changes only through setSelected.
    */
   private  boolean is_selected=false;
    private int liked_count;
    private int disliked_count;
    private String content;

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    private String modified;

    public Message(long id) {
        this.id = id;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    private String recipient;

    public Message(JSONObject jsonObject,boolean isSingle){
        // The id is read with optInt and widened to long, so it holds an int value; a missing key
        // gives 0.
        this.id = jsonObject.optInt("id");
        this.subject =jsonObject.optString("subject");
        // optJSONObject gives null when "sender" is absent or not an object, and that null goes
        // straight into the Sender constructor.
        this.sender=new Sender(jsonObject.optJSONObject("sender"));
        this.is_sent =jsonObject.optBoolean("is_sent");
        this.sent_time = jsonObject.optString("sent_time");
        this.created = jsonObject.optString("created");
        this.is_draft = jsonObject.optBoolean("is_draft");
        this.is_push_notification = jsonObject.optBoolean("is_push_notification");
        this.is_email_notification = jsonObject.optBoolean("is_email_notification");
        // optBoolean yields false for a missing key, which autoboxes to Boolean.FALSE here.
        this.liked =jsonObject.optBoolean("liked");
        this.disliked =jsonObject.optBoolean("disliked");
        this.read =jsonObject.optBoolean("read");
       // With isSingle true, the detail fields are filled and slug stays null. With false, only
       // slug is filled: content, recipient and modified stay null and both counts stay 0.
       if(isSingle) {
           this.liked_count =jsonObject.optInt("liked_count");
           this.disliked_count =jsonObject.optInt("disliked_count");
           this.content=jsonObject.optString("content");
           this.recipient=jsonObject.optString("recipient");
           this.modified=jsonObject.optString("modified");
       }else{
           this.slug=jsonObject.optString("slug");
       }
    }
    public long getId() {
        return id;
    }

    /**
     * Takes an int although the field is a long, so this setter and the JSON constructor both
     * store values within int range.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public Sender getSender() {
        return sender;
    }

    public void setSender(Sender sender) {
        this.sender = sender;
    }

    public boolean isIs_sent() {
        return is_sent;
    }

    public void setIs_sent(boolean is_sent) {
        this.is_sent = is_sent;
    }

    public String getSent_time() {
        return sent_time;
    }

    public void setSent_time(String sent_time) {
        this.sent_time = sent_time;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public boolean isIs_draft() {
        return is_draft;
    }

    public void setIs_draft(boolean is_draft) {
        this.is_draft = is_draft;
    }

    public boolean isIs_push_notification() {
        return is_push_notification;
    }

    public void setIs_push_notification(boolean is_push_notification) {
        this.is_push_notification = is_push_notification;
    }

    public boolean isIs_email_notification() {
        return is_email_notification;
    }

    public void setIs_email_notification(boolean is_email_notification) {
        this.is_email_notification = is_email_notification;
    }

    public Boolean getLiked() {
        return liked;
    }

    public void setLiked(Boolean liked) {
        this.liked = liked;
    }

    public Boolean getDisliked() {
        return disliked;
    }

    public void setDisliked(Boolean disliked) {
        this.disliked = disliked;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isSelected() {
        return is_selected;
    }

    public void setSelected(boolean is_selected) {
        this.is_selected = is_selected;
    }

    public int getLiked_count() {
        return liked_count;
    }

    public void setLiked_count(int liked_count) {
        this.liked_count = liked_count;
    }

    public int getDisliked_count() {
        return disliked_count;
    }

    public void setDisliked_count(int disliked_count) {
        this.disliked_count = disliked_count;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
