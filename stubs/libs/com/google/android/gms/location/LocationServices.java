/*
 * Stand-in for Google Play services' LocationServices and its FusedLocationApi
 * (com.google.android.gms:play-services-location), which no package registry serves.
 * The device's location is taken from Android's LocationManager (GPS and network providers):
 * requestLocationUpdates/removeLocationUpdates and getLastLocation hand on to it.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {

    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    public static final class FusedLocationProviderApi {

        private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

        private final Map<LocationListener, android.location.LocationListener> listeners =
                new HashMap<LocationListener, android.location.LocationListener>();

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        /** The newest fix that the enabled providers know, or null. */
        public Location getLastLocation(GoogleApiClient client) {
            Location best = null;
            LocationManager lm = manager(client);
            // Only fix time picks between the GPS and network fixes, accuracy aside, where the
            // library returns the fused provider's best recent fix.
            for (String provider : PROVIDERS) {
                try {
                    Location l = lm.isProviderEnabled(provider) ? lm.getLastKnownLocation(provider) : null;
                    if (l != null && (best == null || l.getTime() > best.getTime()))
                        best = l;
                } catch (SecurityException | IllegalArgumentException e) {
                    // provider not allowed or not present
                }
            }
            return best;
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                           final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener forward = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            listeners.put(listener, forward);
            LocationManager lm = manager(client);
            for (String provider : PROVIDERS) {
                try {
                    // Fixes arrive on the main looper, not, as in the library, on the calling
                    // thread's looper; the fastest interval is the only spacing used.
                    lm.requestLocationUpdates(provider, request.fastestInterval, 0, forward, Looper.getMainLooper());
                } catch (SecurityException | IllegalArgumentException e) {
                    // provider not allowed or not present
                }
            }
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forward = listeners.remove(listener);
            if (forward != null)
                manager(client).removeUpdates(forward);
        }
    }
}
