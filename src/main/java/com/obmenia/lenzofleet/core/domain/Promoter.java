/*
 * Models a person's profile: names, contact data, birth date, official id, country, nationality
 * and city, language skills, social media, job source, and current project and state. One
 * constructor fills a subset of these from a JSON object and the other leaves them all unset; the
 * rest are filled through setters before toJsonString turns them into a JSON string. The JSON read
 * and the JSON written use different keys and fields, so an object parsed from JSON does not
 * round-trip through toJsonString.
 */
package com.obmenia.lenzofleet.core.domain;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Promoter implements Serializable {
    private String full_name;
    private String first_name;
    private String second_name;
    private String last_name;
    private String gender;
    private String email;
    private String phone;
    private String mobile_type;
    private String image_url;
    private String birth_day;
    private Country country;
    private JobSource jobSource;
    private Country nationality;
    private SocialMedia socialMedia;
    private String official_id;
    private boolean urdu;
    private boolean arabic;
    private boolean english;
    private String other;
    private int id;
    private Country city;
    private boolean has_car;
    private  ProjectInfo projectInfo;
    private String role;
    /**
     * Boxed so it can be null, meaning no value has been given; both constructors leave it null
     * and only setHas_mobile_data changes it.
     */
    private Boolean has_mobile_data;


    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    private  Project project;

    private String current_project;

    private String current_state;

    private String current_location;

    /**
     * A local file and a Uri for the profile image; neither is read from JSON or written to it.
     */
    private File img_file;

    private Uri image_path;

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getSecond_name() {
        return second_name;
    }

    public void setSecond_name(String second_name) {
        this.second_name = second_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getBirth_day() {
        return birth_day;
    }

    public void setBirth_day(String birth_day) {
        this.birth_day = birth_day;
    }

    public String getOfficial_id() {
        // String.valueOf with a String argument picks the Object overload, so a null official_id
        // comes back as the text "null" rather than null.
        return String.valueOf(official_id);
    }

    public void setOfficial_id(String official_id) {
        this.official_id = official_id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMobile_type() {
        return mobile_type;
    }

    public String getFull_name() {
        return full_name;
    }

    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }

    public Country getCity() {
        return city;
    }

    public void setCity(Country city) {
        this.city = city;
    }

    public void setMobile_type(String mobile_type) {
        this.mobile_type = mobile_type;
    }

    public boolean isHas_car() {
        return has_car;
    }

    public void setHas_car(boolean has_car) {
        this.has_car = has_car;
    }

    public boolean isArabic() {
        return arabic;
    }

    public void setArabic(boolean arabic) {
        this.arabic = arabic;
    }

    public boolean isUrdu() {
        return urdu;
    }

    public File getImg_file() {
        return img_file;
    }

    public void setImg_file(File img_file) {
        this.img_file = img_file;
    }

    public void setUrdu(boolean urdu) {
        this.urdu = urdu;
    }

    public boolean isEnglish() {
        return english;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setEnglish(boolean english) {
        this.english = english;
    }

    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }

    public SocialMedia getSocialMedia() {
        return socialMedia;
    }

    public void setSocialMedia(SocialMedia socialMedia) {
        this.socialMedia = socialMedia;
    }

    public JobSource getJobSource() {
        return jobSource;
    }

    public void setJobSource(JobSource jobSource) {
        this.jobSource = jobSource;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public Country getNationality() {
        return nationality;
    }

    public String getCurrent_project() {
        return current_project;
    }

    public void setCurrent_project(String current_project) {
        this.current_project = current_project;
    }

    public String getCurrent_state() {
        return current_state;
    }

    public void setCurrent_state(String current_state) {
        this.current_state = current_state;
    }

    public String getCurrent_location() {
        return current_location;
    }

    public void setCurrent_location(String current_location) {
        this.current_location = current_location;
    }

    public void setNationality(Country nationality) {
        this.nationality = nationality;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Promoter() {
        // Explicit null for the three-state mobile-data flag; a Boolean field would also start
        // null by default.
        has_mobile_data=null;
    }



    /**
     * Reads only image, name, phone, email, type, officialID, gender, date_of_birth, country and
     * city, with missing strings becoming "". First, middle and last names, languages, social
     * media and job source stay unset.
     */
    public Promoter(JSONObject promoterJson){
        this.image_url=promoterJson.optString("image");
        this.full_name=promoterJson.optString("name");
        this.phone=promoterJson.optString("phone");
        this.email=promoterJson.optString("email");
        this.role=promoterJson.optString("type");
        this.official_id=promoterJson.optString("officialID");
        this.gender=promoterJson.optString("gender");
        this.birth_day=promoterJson.optString("date_of_birth");
        // optJSONObject hands null to Country when the key is absent or not an object; both
        // country and city are built as Country objects.
        this.country=new Country(promoterJson.optJSONObject("country"));
        this.city=new Country(promoterJson.optJSONObject("city"));
    }

    /**
     * Builds the outgoing profile with the names sent as first, middle and last rather than
     * full_name, and second_name written as "middle_name"; city, image, role and id are not
     * written.
     */
    public String toJsonString(){
        JSONObject user= new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so any unset string field is left
            // out of the result rather than written as null.
            user.put("date_of_birth",birth_day);
            user.put("email",email);
            user.put("first_name",first_name);
            user.put("last_name",last_name);
            user.put("middle_name",second_name);
            user.put("phone",phone);
            user.put("gender",gender);
            user.put("officialID",official_id);
            user.put("has_car",has_car);
            user.put("mobile_type",mobile_type);
            // Nested parts go in as JSON text from their own toJsonString, so the receiver sees
            // quoted strings, not nested objects; a null part is skipped.
            if(country!=null)
            user.put("country",country.toJsonString());
            if(nationality!=null)
            user.put("nationality",nationality.toJsonString());
            // The language entry is always present, even when no flag is set, because
            // getLanguageJSON builds it from booleans that default to false.
            user.put("language",getLanguageJSON());
            if(socialMedia!=null)
            user.put("social_media_used",socialMedia.toJsonString());
            if(jobSource!=null)
            user.put("job_source",jobSource.toJsonString());
        }catch (JSONException e){
            e.printStackTrace();
        }
        return user.toString();
    }


    /**
     * Serializes the three language flags and the class's free-text other field under upper-case
     * keys, writing other as "" when it is null or empty.
     */
    public String getLanguageJSON() throws JSONException {
        JSONObject language= new JSONObject();
        language.put("URDU",urdu);
        language.put("ARABIC",arabic);
        if(TextUtils.isEmpty(other))
            language.put("OTHER","");
        else
            language.put("OTHER",other);
        language.put("ENGLISH",english);

        return language.toString();
    }

    public Uri getImage_path() {
        return image_path;
    }

    public void setImage_path(Uri image_path) {
        this.image_path = image_path;
    }

    public ProjectInfo getProjectInfo() {
        return projectInfo;
    }

    public void setProjectInfo(ProjectInfo projectInfo) {
        this.projectInfo = projectInfo;
    }

    public Boolean isHas_mobile_data() {
        return has_mobile_data;
    }

    public void setHas_mobile_data(Boolean has_mobile_data) {
        this.has_mobile_data = has_mobile_data;
    }
}
