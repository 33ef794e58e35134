/*
 * Stand-in for Android Maps Extensions' GoogleMap (com.androidmapsextensions), whose served build
 * only wraps Google's map renderer, which no registry serves. No tiles are drawn: the map keeps its
 * markers (grouped into cluster markers by the ClusteringSettings), camera, projection, listeners
 * and info-window adapter, and shows them on a plain view (see MapView). The device position comes
 * from Android's LocationManager while my-location is enabled and the map's fragment is resumed.
 */
package com.androidmapsextensions;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final List<Marker> markers = new ArrayList<Marker>();
    private List<Marker> displayed;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private ClusteringSettings clustering;
    private final UiSettings uiSettings = new UiSettings();
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private OnCameraChangeListener cameraChangeListener;
    private Marker infoWindowMarker;
    private View infoWindow;
    private boolean myLocationEnabled;
    private Location myLocation;
    private View view;
    private Context context;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
            changed();
            if (myLocationChangeListener != null)
                myLocationChangeListener.onMyLocationChange(location);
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

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options, null);
        markers.add(marker);
        changed();
        return marker;
    }

    public void clear() {
        markers.clear();
        showInfoWindow(null);
        changed();
    }

    void remove(Marker marker) {
        markers.remove(marker);
        marker.hideInfoWindow();
        changed();
    }

    /** The markers as shown at the current zoom: single markers and cluster markers. */
    List<Marker> getDisplayedMarkers() {
        if (displayed == null) {
            List<Marker> shown = new ArrayList<Marker>();
            if (clustering == null || !clustering.enabled) {
                shown.addAll(markers);
            } else {
                Projection projection = getProjection();
                List<List<Marker>> groups = new ArrayList<List<Marker>>();
                List<Point> firsts = new ArrayList<Point>();
                for (Marker marker : markers) {
                    Point p = projection.toScreenLocation(marker.getPosition());
                    List<Marker> group = null;
                    for (int i = 0; i < groups.size() && group == null; i++) {
                        if (Math.hypot(firsts.get(i).x - p.x, firsts.get(i).y - p.y) < clustering.clusterSize)
                            group = groups.get(i);
                    }
                    if (group == null) {
                        groups.add(group = new ArrayList<Marker>());
                        firsts.add(p);
                    }
                    group.add(marker);
                }
                for (List<Marker> group : groups) {
                    if (group.size() == 1) {
                        shown.add(group.get(0));
                        continue;
                    }
                    LatLngBounds.Builder bounds = new LatLngBounds.Builder();
                    for (Marker marker : group)
                        bounds.include(marker.getPosition());
                    MarkerOptions options = new MarkerOptions().position(bounds.build().getCenter());
                    if (clustering.clusterOptionsProvider != null)
                        options.icon(clustering.clusterOptionsProvider.getClusterOptions(Collections.unmodifiableList(group)).icon);
                    shown.add(new Marker(this, options, group));
                }
            }
            displayed = shown;
        }
        return new ArrayList<Marker>(displayed);
    }

    void changed() {
        displayed = null;
        if (view != null)
            view.invalidate();
    }

    public void setClustering(ClusteringSettings settings) {
        clustering = settings;
        changed();
    }

    /** Moves at once: the stand-in does not animate. */
    public void animateCamera(CameraUpdate update) {
        camera = update.apply(getWidth(), getHeight());
        changed();
        if (cameraChangeListener != null)
            cameraChangeListener.onCameraChange(camera);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, getWidth(), getHeight());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    int getWidth() {
        return view != null && view.getWidth() > 0 ? view.getWidth() : 480;
    }

    int getHeight() {
        return view != null && view.getHeight() > 0 ? view.getHeight() : 800;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    // ---- info window ----

    void showInfoWindow(Marker marker) {
        View window = null;
        if (marker != null && infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                View contents = infoWindowAdapter.getInfoContents(marker);
                if (contents != null) {
                    if (contents.getParent() != null)
                        ((ViewGroup) contents.getParent()).removeView(contents);
                    FrameLayout frame = new FrameLayout(contents.getContext());
                    frame.setBackgroundColor(0xFFFFFFFF);
                    frame.addView(contents);
                    window = frame;
                }
            }
        }
        // With no adapter view this stub shows the title alone; the Google Maps default info
        // window shows the title and the snippet.
        if (window == null && marker != null && marker.getTitle() != null && view != null) {
            TextView text = new TextView(view.getContext());
            text.setBackgroundColor(0xFFFFFFFF);
            text.setTextColor(0xFF212121);
            text.setPadding(16, 8, 16, 8);
            text.setText(marker.getTitle());
            window = text;
        }
        infoWindowMarker = window != null ? marker : null;
        infoWindow = window;
        if (window != null) {
            window.measure(View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        }
        if (view != null)
            view.invalidate();
    }

    Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** The info window on show, or null. */
    View getShownInfoWindow() {
        return infoWindow;
    }

    // ---- taps ----

    /** A tap on a marker: the listener first; unless it consumed the tap, the marker's window shows. */
    void clickMarker(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker))
            marker.showInfoWindow();
    }

    /** A tap on the shown info window. */
    void clickInfoWindow() {
        if (infoWindowMarker != null && infoWindowClickListener != null)
            infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
    }

    // ---- my location ----

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (context != null)
            resume(context);
    }

    Location getMyLocation() {
        return myLocation;
    }

    void setView(View view) {
        this.view = view;
    }

    /** Called as the map's fragment resumes: follows the device position while my-location is on. */
    void resume(Context context) {
        pause();
        this.context = context;
        if (!myLocationEnabled)
            return;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        for (String provider : PROVIDERS) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (last == null || l.getTime() > last.getTime()))
                    last = l;
                lm.requestLocationUpdates(provider, 1000, 0, locationListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // provider not allowed or not present
            }
        }
        final Location fix = last;
        if (fix != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (myLocation == null && GoogleMap.this.context != null)
                        locationListener.onLocationChanged(fix);
                }
            });
        }
    }

    void pause() {
        if (context != null)
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        context = null;
    }
}
