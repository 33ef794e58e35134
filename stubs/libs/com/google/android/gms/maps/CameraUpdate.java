/*
 * Stand-in for Google Maps' CameraUpdate (com.google.android.gms:play-services-maps), which no
 * package registry serves: a move of the camera to a point and zoom, or to fit a box.
 * apply() is the stand-in's own: the camera position it leads to on a map of the given size.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private static final float MAX_ZOOM = 21;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    public CameraPosition apply(int width, int height) {
        if (bounds == null)
            return new CameraPosition(target, zoom);
        // the largest zoom at which the box fits inside the map less the padding
        double w = Math.max(1, width - 2 * padding), h = Math.max(1, height - 2 * padding);
        double lon = bounds.northeast.longitude - bounds.southwest.longitude;
        double lat = bounds.northeast.latitude - bounds.southwest.latitude;
        double z = MAX_ZOOM;
        if (lon > 0)
            z = Math.min(z, Math.log(w * 360 / (256 * lon)) / Math.log(2));
        if (lat > 0)
            z = Math.min(z, Math.log(h * 360 / (256 * lat)) / Math.log(2));
        return new CameraPosition(bounds.getCenter(), (float) Math.max(0, z));
    }
}
