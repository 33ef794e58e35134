/*
 * Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms:play-services-maps), which no
 * package registry serves: a marker image, kept as a drawable resource id or a bitmap.
 * getBitmap() is the stand-in's own, for its map view.
 */
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {

    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap(Resources resources) {
        return bitmap != null ? bitmap : BitmapFactory.decodeResource(resources, resourceId);
    }
}
