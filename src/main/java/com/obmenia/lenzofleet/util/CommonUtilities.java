package com.obmenia.lenzofleet.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class CommonUtilities {

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String DISPLAY_MESSAGE_ACTION = "com.google.android.gcm.obmenia.app.DISPLAY_MESSAGE";
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Notifies UI to display a message.
     * <p>
     * This method is defined in the common helper because it's used both by
     * the UI and the background service.
     *
     * @param context   application's context.
     * @param message   message to be displayed.
     */
    public static void displayMessage(Context context, String message) {
        Log.d("TAG", "Received message response:" + message);

        // Receivers registered for DISPLAY_MESSAGE_ACTION read the text from EXTRA_MESSAGE.
        // Renaming either constant breaks that match.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }

}
