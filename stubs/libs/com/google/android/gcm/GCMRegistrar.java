/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry serves.
 * A plain replacement for the push service: no Google server is reached. register() makes a
 * registration id on the device and hands it, as a REGISTRATION intent, to the app's
 * GCMIntentService, which calls onRegistered; a RECEIVE intent delivered to GCMBroadcastReceiver
 * reaches onMessage. Only the members the app calls.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";

    private GCMRegistrar() {
    }

    /** Every device runs the stand-in, so there is nothing to check. */
    public static void checkDevice(Context context) {
    }

    /** Throws IllegalStateException when the app declares no GCMBroadcastReceiver. */
    public static void checkManifest(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_RECEIVERS);
            if (info.receivers != null)
                for (ActivityInfo receiver : info.receivers)
                    if (GCMBroadcastReceiver.class.getName().equals(receiver.name))
                        return;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No receiver " + GCMBroadcastReceiver.class.getName() + " in the manifest");
    }

    /** The stored registration id, or "" when the device is not registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString("regId", "");
    }

    /** Makes a registration id and hands it to the app's GCMIntentService. */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setClassName(context, GCMBroadcastReceiver.getServiceClassName(context));
        intent.putExtra(EXTRA_REGISTRATION_ID, "standin-" + UUID.randomUUID());
        context.startService(intent);
    }

    /** The app never records a registration with its own server, so this is always false. */
    public static boolean isRegisteredOnServer(Context context) {
        return false;
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString("regId", regId).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }
}
