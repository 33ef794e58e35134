/*
 * Stand-in for Android Maps Extensions' ClusterOptions (com.androidmapsextensions), whose served
 * build only wraps Google's map renderer, which no registry serves: the look of one cluster marker.
 */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;

public class ClusterOptions {

    BitmapDescriptor icon;

    public ClusterOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
