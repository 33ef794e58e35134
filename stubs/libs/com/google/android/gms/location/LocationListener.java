/*
 * Stand-in for Google Play services' LocationListener (com.google.android.gms:play-services-location),
 * which no package registry serves: receives the device's location fixes.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
