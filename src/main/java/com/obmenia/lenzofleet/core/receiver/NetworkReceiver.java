/*
 * On each connectivity broadcast, starts the upload service when Wi-Fi or mobile data is up, and
 * stops it when the network is gone.
 */
package com.obmenia.lenzofleet.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.obmenia.lenzofleet.core.service.UploadFileTaskService;
import com.obmenia.lenzofleet.util.AppUtils;
import com.obmenia.lenzofleet.util.NetworkUtils;
import com.obmenia.lenzofleet.util.PreferenceUtils;

public class NetworkReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
      // Any status other than the three cases falls out of the switch and does nothing.
      switch (NetworkUtils.getConnectivityStatus(context)) {

          case NetworkUtils.TYPE_WIFI:
          case NetworkUtils.TYPE_MOBILE:

              // Both checks are needed: with an empty upload list or no session token the service
              // is not started. Starting it again while it runs only delivers another start
              // command.
              if (!AppUtils.getUserUploadList().isEmpty() &&
                      !TextUtils.isEmpty(PreferenceUtils.getSessionToken())) {
                  context.startService(new Intent(context, UploadFileTaskService.class));
              }

              break;
          case NetworkUtils.TYPE_NOT_CONNECTED:
                  // Not connected
                  context.stopService(new Intent(context, UploadFileTaskService.class));
              break;
      }
  }
}
