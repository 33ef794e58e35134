/*
 * Stand-in for Google Maps' Projection (com.google.android.gms:play-services-maps), which no
 * package registry serves: from points on the earth to pixels on the map view. A plain flat
 * projection: the whole world is 256 * 2^zoom pixels wide, degrees of latitude scaled as longitude.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final CameraPosition camera;
    private final int width, height;

    public Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    private double scale() {
        return 256 * Math.pow(2, camera.zoom) / 360;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(width / 2.0 + (location.longitude - camera.target.longitude) * scale()),
                (int) Math.round(height / 2.0 - (location.latitude - camera.target.latitude) * scale()));
    }
}
