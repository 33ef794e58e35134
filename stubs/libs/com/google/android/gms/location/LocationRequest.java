/*
 * Stand-in for Google Play services' LocationRequest (com.google.android.gms:play-services-location),
 * which no package registry serves. Keeps the fastest interval, which LocationServices hands on
 * to Android's LocationManager; the other settings are accepted and ignored.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long fastestInterval = 60000;

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
