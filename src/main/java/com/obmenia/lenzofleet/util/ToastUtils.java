/*
 * Shows long toasts on an activity. The helpers turn string resource ids into text, and for a
 * RequestException they prefer its own message over a fallback resource.
 */
package com.obmenia.lenzofleet.util;

import android.app.Activity;
import android.text.TextUtils;

import com.github.kevinsawicki.wishlist.Toaster;
import com.obmenia.lenzofleet.core.client.RequestException;

public class ToastUtils {

    public static void show(Activity activity, String textToShow) {
        Toaster.showLong(activity, textToShow);
    }

    public static void show(Activity activity, int message) {
        // With a null activity nothing is shown, because the resource lookup needs it.
        if (activity != null) {
            show(activity, activity.getString(message));
        }
    }

    public static void show(Activity activity, Exception exception, int textToShow) {
        if (activity == null) {
            return;
        }
        String message = null;
        if (exception instanceof RequestException) {
            message = ((RequestException) exception).getMessage();
        }
        // Any other exception type, or a RequestException with an empty message, falls back to the
        // textToShow resource.
        if (TextUtils.isEmpty(message)) {
            message = activity.getString(textToShow);
        }
        show(activity, message);
    }
}
