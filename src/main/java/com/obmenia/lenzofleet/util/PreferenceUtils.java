/*
 * Keeps the app's settings, session values and small saved records in the private "code"
 * SharedPreferences file of the application context. Message flags are the exception: each message
 * id gets a preferences file of its own. Every setter opens an editor, writes one or more keys and
 * hands the editor to save(), and each getter falls back to a fixed default when its key is
 * absent. Forms and the alarm project are stored as org.json text, and media file records as a
 * Gson-serialised list. Cart ids are also mirrored in the static cartItemIds field, which is
 * refreshed on every cart read and write.
 */
package com.obmenia.lenzofleet.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obmenia.lenzofleet.ObmeniaApplication;
import com.obmenia.lenzofleet.core.domain.AlarmProject;
import com.obmenia.lenzofleet.core.domain.CrudMediaFile;
import com.obmenia.lenzofleet.core.domain.Form;
import com.obmenia.lenzofleet.core.domain.FormField;
import com.obmenia.lenzofleet.core.domain.User;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceUtils {

    private final static String PREF_RATE_SYMBOL = "rateSymbol";
    private final static String PREF_RATE_VALUE = "rateValue";
    private final static String PREF_CART_ITEM_IDS = "cartItemIds";
    private static final String OBMENIA_FOLDER = "obmenia_folder";
    // cached copy of the cart item ids kept in preferences
    public static Set<String> cartItemIds = new HashSet<>();

    private static final String CATEGORY_LAST_UPDATED_TIME = "CategoryLastUpdatedTime";
    private static final String FIRST_ORDER = "firstOrder";

    /**
     * Nearly every method here reads or writes this one file, so keys must be unique across all of
     * them; it is public so callers can read keys directly.
     */
    public static SharedPreferences getCodePreferences() {
        return ObmeniaApplication.getAppContext().getSharedPreferences("code", Context.MODE_PRIVATE);
    }

    /**
     * The file name is the given id, so each distinct message id gets its own preferences file
     * holding only the "visible" and "checked" flags.
     */
    private static SharedPreferences getPreferences(String id) {
        return ObmeniaApplication.getAppContext().getSharedPreferences(id, Context.MODE_PRIVATE);
    }

    private static boolean isEditorApplyAvailable() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * apply() writes to disk in the background and returns at once, while commit() blocks until
     * the write ends; commit() is used only on API levels below Gingerbread, where apply() does
     * not exist.
     */
    private static void save(SharedPreferences.Editor editor) {
        if (isEditorApplyAvailable()) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public static void saveEntryItem(int val) {
        SharedPreferences.Editor editor = getCodePreferences().edit();
        editor.putInt("selectedEntryItem", val);
        save(editor);
    }

    public static int getEntryItem() {
        return getCodePreferences().getInt("selectedEntryItem", 0);
    }

    public static void saveBaseUrl(String url) {
        SharedPreferences.Editor editor = getCodePreferences().edit();
        editor.putString("BASE_URL", url);
        save(editor);
    }

    public static String getBaseUrl() {
        return getCodePreferences().getString("BASE_URL", "http://fleet-server.example");
    }

    public static void saveGoogleAccessToken(String value) {
        SharedPreferences.Editor editor = getCodePreferences().edit();
        editor.putString("googleAccessToken", value);
        save(editor);
    }

    public static String getGoogleAccessToken() {
        return getCodePreferences().getString("googleAccessToken", "");
    }

    public static void saveIsFilter(boolean val) {
        SharedPreferences.Editor editor = getCodePreferences().edit();
        editor.putBoolean("is_filter", val);
        save(editor);
    }

    public static boolean isFilter() {
        return getCodePreferences().getBoolean("is_filter", false);
    }

    public static boolean isRepeatedAlarm() {
        return getCodePreferences().getBoolean("repeated_alarm", false);
    }

    public static void setRepeatedAlarm(boolean value) {
        SharedPreferences.Editor editor = getCodePreferences().edit();
        editor.putBoolean("repeated_alarm", value);
        save(editor);
    }

    /**
     * A null user removes all nine user keys in one edit, so getUser() then returns only defaults;
     * otherwise all nine are overwritten together in a single save.
     */
    public static void saveUser(User u) {
        SharedPreferences.Editor editor = getCodePreferences().edit();
        if (u == null) {
            editor.remove("user_id");
            editor.remove("user_name");
            editor.remove("user_first_name");
            editor.remove("user_last_name");
            editor.remove("user_is_active");
            editor.remove("user_email");
            editor.remove("user_role");
            editor.remove("user_image");
            editor.remove("user_last_login");
            save(editor);
        } else {
            editor.putLong("user_id", u.getId());
            editor.putString("user_name", u.getName());
            editor.putString("user_first_name", u.getFirst_name());
            editor.putString("user_last_name", u.getLast_name());
            editor.putBoolean("user_is_active", u.isIs_active());
            editor.putString("user_email", u.getEmail());
            editor.putString("user_role", u.getRole());
            editor.putString("user_image", u.getImage());
            editor.putString("user_last_login", u.getLast_login());
            save(editor);
        }
    }

    /**
     * Never returns null: with nothing saved it returns a User with id 0, inactive, and empty
     * strings, so callers must test the fields to tell a missing user.
     */
    public static User getUser() {
        SharedPreferences prefs = getCodePreferences();
        User u = new User();
        u.setId(prefs.getLong("user_id", 0L));
        u.setName(prefs.getString("user_name", ""));
        u.setFirst_name(prefs.getString("user_first_name", ""));
        u.setLast_name(prefs.getString("user_last_name", ""));
        u.setIs_active(prefs.getBoolean("user_is_active", false));
        u.setEmail(prefs.getString("user_email", ""));
        u.setRole(prefs.getString("user_role", ""));
        u.setImage(prefs.getString("user_image", ""));
        u.setLast_login(prefs.getString("user_last_login", ""));
        return u;
    }

    /**
     * The keys are removed only when both values are empty; if just one is empty, both are still
     * stored as given.
     */
    public static void saveLoginPass(String login, String password) {
        SharedPreferences.Editor editor = getCodePreferences().edit();
        if (TextUtils.isEmpty(login) && TextUtils.isEmpty(password)) {
            editor.remove("user_saved_login");
            editor.remove("user_saved_password");
            save(editor);
        } else {
            editor.putString("user_saved_login", login);
            editor.putString("user_saved_password", password);
            save(editor);
        }
    }

    /**
     * Joins login and password as "login,password"; with nothing saved it returns ",". Callers
     * split at the comma to get the two parts back.
     */
    public static String getSavedLoginPass() {
        SharedPreferences prefs = getCodePreferences();
        String login_pass = prefs.getString("user_saved_login", "");
        login_pass += ",";
        login_pass += prefs.getString("user_saved_password", "");
        return login_pass;
    }

    public static void rememberPassword(boolean val) {
        SharedPreferences.Editor edit = getCodePreferences().edit();
        edit.putBoolean("rememberPass", val);
        save(edit);
    }

    public static boolean isRememberPassword() {
        return getCodePreferences().getBoolean("rememberPass", false);
    }

    /**
     * Coordinates are narrowed to float, so some precision is lost. A null location stores 0,0,
     * which is also the default that getLatLong() returns when nothing is saved.
     */
    public static void saveLatLong(Location location) {
        SharedPreferences.Editor editor = getCodePreferences().edit();
        if (location != null) {
            editor.putFloat("lat", (float) location.getLatitude());
            editor.putFloat("lon", (float) location.getLongitude());
        } else {
            editor.putFloat("lat", 0);
            editor.putFloat("lon", 0);
        }
        save(editor);
    }

    public static LatLng getLatLong() {
        SharedPreferences prefs = getCodePreferences();
        double lat = prefs.getFloat("lat", 0);
        double lon = prefs.getFloat("lon", 0);
        return new LatLng(lat, lon);
    }

    /**
     * Zero or a negative id removes the key, so getCheckedInProjectId() then reports 0.
     */
    public static void setCheckedInProjectId(int id) {
        SharedPreferences.Editor editor = getCodePreferences().edit();
        if (id <= 0) {
            editor.remove("checked_in_project_id");
        } else {
            editor.putInt("checked_in_project_id", id);
        }
        save(editor);
    }

    public static int getCheckedInProjectId() {
        return getCodePreferences().getInt("checked_in_project_id", 0);
    }

    public static void clearCheckInterval() {
        SharedPreferences.Editor editor = getCodePreferences().edit();
        editor.remove("server_timer_mils");
        save(editor);
    }

    public static long getCheckInterval() {
        return getCodePreferences().getLong("server_timer_mils", 0);
    }

    /**
     * The argument is in minutes and is stored in milliseconds: 5 becomes 5 * 60 * 1000 = 300000.
     * getCheckInterval() returns that millisecond value.
     */
    public static void setCheckInterval(long interval) {
        SharedPreferences.Editor editor = getCodePreferences().edit();
        editor.putLong("server_timer_mils", interval * 60 * 1000);
        save(editor);
    }

    public static void setLastCheckTime(long interval) {
        SharedPreferences.Editor editor = getCodePreferences().edit();
        editor.putLong("last_checked_time_mils", interval);
        save(editor);
    }

    public static boolean getMessageVisible(String messageId) {
        return getPreferences(messageId).getBoolean("visible", false);
    }

    public static void setMessageVisible(String messageId, boolean visible) {
        SharedPreferences.Editor editor = getPreferences(messageId).edit();
        editor.putBoolean("visible", visible);
        save(editor);
    }

    public static boolean getMessageChecked(String messageId) {
        return getPreferences(messageId).getBoolean("checked", false);
    }

    public static void setMessageChecked(String messageId, boolean checked) {
        SharedPreferences.Editor editor = getPreferences(messageId).edit();
        editor.putBoolean("checked", checked);
        save(editor);
    }

    public static long getLastCheckTime() {
        return getCodePreferences().getLong("last_checked_time_mils", 0);
    }

    /**
     * Returns -1 when no location has been selected.
     */
    public static int getSelectedLocation() {
        SharedPreferences prefs = getCodePreferences();
        return prefs.getInt("selected_location", -1);
    }

    public static void setSelectedLocation(int id) {
        SharedPreferences.Editor editor = getCodePreferences().edit();
        editor.putInt("selected_location", id);
        save(editor);
    }

    public static String getSelectedLocationName() {
        SharedPreferences prefs = getCodePreferences();
        return prefs.getString("selected_location_name", "");
    }

    public static void setSelectedLocationName(String name) {
        SharedPreferences.Editor editor = getCodePreferences().edit();
        editor.putString("selected_location_name", name);
        save(editor);
    }

    public static long getIntervalEndTime() {
        SharedPreferences prefs = getCodePreferences();
        return prefs.getLong("interval_ends", 0);
    }

    public static void setIntervalEndTime(long time) {
        SharedPreferences.Editor editor = getCodePreferences().edit();
        editor.putLong("interval_ends", time);
        save(editor);
    }

    public static void saveSessionToken(String value) {
        SharedPreferences.Editor editor = getCodePreferences().edit();
        editor.putString("sessionId", value);
        save(editor);
    }

    public static String getSessionToken() {
        return getCodePreferences().getString("sessionId", "");
    }

    /**
     * An empty string makes getSavedForm() return null.
     */
    public static void clearSavedForm() {
        SharedPreferences.Editor editor = getCodePreferences().edit();
        editor.putString("project_form", "");
        save(editor);
    }

    /**
     * Copies the current input of each field into the form JSON and saves the result. jsondata
     * needs a "fields" object whose entries are keyed "0", "1", … up to its size minus one; if
     * "fields" is absent, fields is null and the loop throws, and if an index key is missing,
     * getJSONObject throws.
     */
    public static void saveForm(String jsondata, HashMap<String, FormField> formFields) throws Exception {
        JSONObject json = new JSONObject(jsondata);
        JSONObject fields = json.optJSONObject("fields");
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(String.valueOf(i));
            // Only fields whose slug appears in formFields are changed; every other field keeps
            // its original JSON.
            if (formFields.containsKey(field.optString("slug"))) {
                FormField input_ = formFields.get(field.optString("slug"));
                switch (input_.getField_type()) {
                    // Types 5 and 55 collect many values into one comma-terminated string, using
                    // the map's iteration order, with any free-text value last. For example,
                    // values a and b plus value c give "a,b,c,", and an empty values map with no
                    // value gives "".
                    case 5:
                    case 55:
                        String values = "";
                        for (String value_item : input_.getValues().values()) {
                            values += (value_item + ",");
                        }
                        if (!TextUtils.isEmpty(input_.getValue())) {
                            values += (input_.getValue() + ",");
                        }
                        field.put("values", values);
                        break;
                    default:
                        field.put("value", input_.getValue());
                        break;
                }
            }
        }
        SharedPreferences.Editor editor = getCodePreferences().edit();
        editor.putString("project_form", json.toString());
        save(editor);
    }

    /**
     * Returns null when nothing has been saved or after clearSavedForm(); stored text that is not
     * valid JSON throws.
     */
    public static Form getSavedForm() throws Exception {
        SharedPreferences prefs = getCodePreferences();
        return TextUtils.isEmpty(prefs.getString("project_form", "")) ? null : new Form(new JSONObject(prefs.getString("project_form", "")));
    }

    public static void saveAlarmProject(String project) {
        SharedPreferences.Editor editor = getCodePreferences().edit();
        editor.putString("alarm_project", project);
        save(editor);
    }

    /**
     * Text that cannot be parsed is logged and yields null, just as when nothing is stored, so
     * callers cannot tell these two cases apart.
     */
    public static AlarmProject getSavedAlarmProject() {
        AlarmProject alarmProject = null;
        SharedPreferences prefs = getCodePreferences();
        if (!TextUtils.isEmpty(prefs.getString("alarm_project", ""))) {
            try {
                alarmProject = new AlarmProject(new JSONObject(prefs.getString("alarm_project", "")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return alarmProject;
    }

    public static void saveLastUserId(String id) {
        SharedPreferences.Editor editor = getCodePreferences().edit();
        editor.putString("user_login", id);
        save(editor);
    }

    public static String getLastUserId() {
        return getCodePreferences().getString("user_login", "");
    }

    public static void saveCSRFToken(String token) {
        SharedPreferences.Editor editor = getCodePreferences().edit();
        editor.putString("csrftoken", token);
        save(editor);
    }

    public static String getCSRFToken() {
        return getCodePreferences().getString("csrftoken", "");
    }

    public static String getUID() {
        // Unlike the other string getters, this one returns null rather than "" when no UID has
        // been set.
        return getCodePreferences().getString("UID", null);
    }

    public static void setUID(String uid) {
        SharedPreferences.Editor editor = getCodePreferences().edit();
        editor.putString("UID", uid);
        save(editor);
    }

    public static boolean isVip() {
        // True only when the stored "CurrentTab" int is 0; when the key is absent, the default -1
        // makes it false. No method in this class writes that key.
        return getCodePreferences().getInt("CurrentTab", -1) == 0;
    }

    public static String getGcmRegId() {
        return getCodePreferences().getString("regId", "");
    }

    public static void saveGcmRegId(String val) {
        // Does the same as save(editor), written inline.
        SharedPreferences.Editor editor = getCodePreferences().edit();
        editor.putString("regId", val);
        if (isEditorApplyAvailable()) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public static void setRateSymbol(String rateSymbol) {
        SharedPreferences.Editor editor = getCodePreferences().edit();
        editor.putString(PREF_RATE_SYMBOL, rateSymbol);
        save(editor);
    }

    public static float getRateValue() {
        // Defaults to 1.0 when no rate has been saved. The setter narrows the double to float
        // before storing it.
        return getCodePreferences().getFloat(PREF_RATE_VALUE, 1.f);
    }

    public static void setRateValue(double rateValue) {
        SharedPreferences.Editor edit = getCodePreferences().edit();
        edit.putFloat(PREF_RATE_VALUE, (float) rateValue);
        save(edit);
    }

    public static String getRateSymbol() {
        return getCodePreferences().getString(PREF_RATE_SYMBOL, "AED");
    }

    /**
     * Replaces the static cache with the stored set, or with a new empty set when none exists.
     */
    public static Set<String> getCartItemIds() {
        SharedPreferences preferences = getCodePreferences();
        cartItemIds = preferences.getStringSet(PREF_CART_ITEM_IDS, new HashSet<String>());
        return cartItemIds;
    }

    public static void insertCartItemId(long cartItemId) {
        SharedPreferences preferences = getCodePreferences();
        // copy, so the change is detected and written
        Set<String> cartItemIds = new HashSet<>(preferences.getStringSet(PREF_CART_ITEM_IDS, new HashSet<String>()));
        cartItemIds.add(String.valueOf(cartItemId));
        // The cache is pointed at the new set before the write, so readers of cartItemIds see the
        // change at once.
        PreferenceUtils.cartItemIds = cartItemIds;

        SharedPreferences.Editor edit = preferences.edit();
        edit.putStringSet(PREF_CART_ITEM_IDS, cartItemIds);
        save(edit);
    }

    public static void removeCartItemId(long cartItemId) {
        SharedPreferences preferences = getCodePreferences();
        // copy, so the change is detected and written
        Set<String> cartItemIds = new HashSet<>(preferences.getStringSet(PREF_CART_ITEM_IDS, new HashSet<String>()));
        cartItemIds.remove(String.valueOf(cartItemId));
        PreferenceUtils.cartItemIds = cartItemIds;

        SharedPreferences.Editor edit = preferences.edit();
        edit.putStringSet(PREF_CART_ITEM_IDS, cartItemIds);
        save(edit);
    }

    public static long getCategoryLastUpdatedTime() {
        SharedPreferences preferences = getCodePreferences();
        return preferences.getLong(CATEGORY_LAST_UPDATED_TIME, 0L);
    }

    public static void setCategoryLastUpdatedTime(long millis) {
        SharedPreferences preferences = getCodePreferences();
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong(CATEGORY_LAST_UPDATED_TIME, millis);
        save(edit);
    }

    public static boolean isObmeniaFolderExist() {
        SharedPreferences preferences = getCodePreferences();
        return preferences.getBoolean(OBMENIA_FOLDER, false);
    }

    public static void setObmeniaFolder(Boolean value) {
        SharedPreferences preferences = getCodePreferences();
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(OBMENIA_FOLDER, value);
        save(edit);
    }

    public static void saveFirstOrder(boolean value) {
        SharedPreferences.Editor editor = getCodePreferences().edit();
        editor.putBoolean(FIRST_ORDER, value);
        save(editor);
    }

    public static boolean isFirstOrder() {
        // Stays true until saveFirstOrder(false) is called.
        return getCodePreferences().getBoolean(FIRST_ORDER, true);
    }

    private static final String CRUD_MEDIA_FILES = "crudMediaFiles";

    /**
     * Adds a media file reference to the list stored for CRUD operations.
     * */
    public static void saveCrudMediaFile(CrudMediaFile crudMediaFile) {
        // Reads the whole list, appends, and writes it all back, so each call rewrites the full
        // JSON. Duplicates are not checked.
        ArrayList<CrudMediaFile> crudMediaFiles = getCrudMediaFiles();
        crudMediaFiles.add(crudMediaFile);
        saveCrudMediaFiles(crudMediaFiles);
    }

    public static void saveCrudMediaFiles(ArrayList<CrudMediaFile> crudMediaFiles) {
        SharedPreferences.Editor editor = getCodePreferences().edit();
        // The whole list is stored as one Gson JSON string under a single key.
        editor.putString(CRUD_MEDIA_FILES, new Gson().toJson(crudMediaFiles));
        save(editor);
    }

    public static ArrayList<CrudMediaFile> getCrudMediaFiles() {
        SharedPreferences prefs = getCodePreferences();
        Type listType = new TypeToken<List<CrudMediaFile>>() {}.getType();
        // The default is the JSON of an empty list, so this returns an empty list rather than null
        // when nothing is stored.
        return new Gson().fromJson(prefs.getString(CRUD_MEDIA_FILES, new Gson().toJson(new ArrayList<CrudMediaFile>())), listType);
    }

    public static void removeCrudMediaFile(CrudMediaFile crudMediaFile) {
        // Whatever list AppUtils.removedFileList returns is written back in full, replacing the
        // stored list.
        saveCrudMediaFiles(AppUtils.removedFileList(crudMediaFile, getCrudMediaFiles()));
    }
}
