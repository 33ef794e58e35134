/*
 * Stand-in for Android Maps Extensions' Marker (com.androidmapsextensions), whose served build
 * only wraps Google's map renderer, which no registry serves. A marker kept by the stand-in
 * GoogleMap: position, title, icon and the app's data; a cluster marker holds the markers it
 * stands for. getIcon() is the stand-in's own, for its map view.
 */
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Marker {

    private final GoogleMap map;
    private final List<Marker> markers;
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;
    private Object data;

    Marker(GoogleMap map, MarkerOptions options, List<Marker> markers) {
        this.map = map;
        this.markers = markers;
        position = options.position;
        title = options.title;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        map.changed();
    }

    public String getTitle() {
        return title;
    }

    BitmapDescriptor getIcon() {
        return icon;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean isCluster() {
        return markers != null;
    }

    /** The markers a cluster stands for; null for a plain marker. */
    public List<Marker> getMarkers() {
        return markers == null ? null : new ArrayList<Marker>(markers);
    }

    public void remove() {
        map.remove(this);
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown())
            map.showInfoWindow(null);
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }
}
