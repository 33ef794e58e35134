/*
 * Any broadcast it receives stops CheckInService, using the application context.
 */
package com.obmenia.lenzofleet.core.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obmenia.lenzofleet.ObmeniaApplication;

public class CheckInReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(ObmeniaApplication.getAppContext(), CheckInService.class);
        ObmeniaApplication.getAppContext().stopService(i);
    }
}
