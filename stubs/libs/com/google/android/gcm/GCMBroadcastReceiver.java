/*
 * Stand-in for Google's GCM client library (see GCMRegistrar): the receiver declared in the
 * manifest for the RECEIVE and REGISTRATION actions hands each intent to the app's
 * GCMIntentService (the package name + ".GCMIntentService").
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.setClassName(context, getServiceClassName(context));
        context.startService(intent);
    }

    static String getServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
