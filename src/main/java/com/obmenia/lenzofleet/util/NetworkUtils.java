/*
 * Maps the device's active network, as ConnectivityManager reports it, to one of the three int
 * codes declared below.
 */
package com.obmenia.lenzofleet.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity state of the device.
 */
public class NetworkUtils {

    /**
     * These are this class's own codes, not ConnectivityManager's type values (its TYPE_MOBILE is
     * 0), so the two must not be mixed.
     */
    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    /**
     * @return TYPE_WIFI or TYPE_MOBILE for a connected network of that kind, else
     * TYPE_NOT_CONNECTED
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected; when there is no active network
        // (null), control falls through to TYPE_NOT_CONNECTED.
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return TYPE_WIFI;
            // Any other connected type, such as Ethernet, matches neither check and is reported as
            // TYPE_NOT_CONNECTED.
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return TYPE_MOBILE;
        }
        return TYPE_NOT_CONNECTED;
    }
}
