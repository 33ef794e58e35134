package com.obmenia.lenzofleet.util;

import android.app.Activity;
import android.text.TextUtils;

import com.obmenia.lenzofleet.core.domain.ErrorItem;
import com.obmenia.lenzofleet.widget.ErrorListDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for single JSON values and for the server's error replies:
 * {"status":"error","message":"text","errors":{"field":["code",...]}}.
 */
public class JsonSingleHelper {

    /**
     * True for null and for the text "null", which optString gives for a JSON null. An empty
     * string is not null.
     */
    public static boolean isNull(String value) {
        return value == null || value.equals("null");
    }

    /**
     * True when the reply lists errors per field.
     */
    public static boolean isListError(JSONObject json) {
        JSONObject errors = json.optJSONObject("errors");
        return errors != null && errors.length() > 0;
    }

    /**
     * One header row per field (its name with spaces for underscores), followed by one row per
     * error code of that field.
     */
    public static List<ErrorItem> errorHandler(JSONObject json) throws JSONException {
        List<ErrorItem> items = new ArrayList<>();
        JSONObject errors = json.getJSONObject("errors");
        Iterator<String> keys = errors.keys();
        while (keys.hasNext()) {
            String field = keys.next();
            items.add(new ErrorItem(readable(field), true));
            JSONArray codes = errors.optJSONArray(field);
            if (codes == null) {
                items.add(new ErrorItem(readable(errors.optString(field)), false));
                continue;
            }
            for (int i = 0; i < codes.length(); i++)
                items.add(new ErrorItem(readable(codes.optString(i)), false));
        }
        return items;
    }

    /**
     * Shows an error whose message is the server's reply: the list dialog when it lists field
     * errors, else (when toastOther) a toast of its "message", or of the exception's own text
     * when that is not JSON.
     */
    public static void showListError(Activity activity, Exception e, boolean toastOther) {
        if (activity == null || activity.isFinishing())
            return;
        String text = e.getMessage();
        try {
            JSONObject json = new JSONObject(text);
            if (isListError(json)) {
                new ErrorListDialog(activity, errorHandler(json)).show();
                return;
            }
            text = json.optString("message", text);
        } catch (Exception ignored) {
            // Not a JSON reply: the text is shown as it is.
        }
        if (toastOther && !TextUtils.isEmpty(text))
            ToastUtils.show(activity, text);
    }

    private static String readable(String code) {
        return code.replace('_', ' ');
    }
}
