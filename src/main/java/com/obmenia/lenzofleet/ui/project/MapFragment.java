/*
 * Shows a map with the device's own position and returns that position to the calling activity.
 * Each location update stores latLng and moves a single marker. The first fix creates the marker
 * and zooms the camera to level 16. The button puts the latest latLng in the result and finishes
 * the host activity.
 */
package com.obmenia.lenzofleet.ui.project;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.ui.DialogFragment;

/**
 * Shows the device position for a check-in or check-out. The button returns it to the caller as
 * the LOCATION extra; before the first fix the extra is missing, and the caller asks for location.
 */
public class MapFragment extends DialogFragment {

    private GoogleMap mMap;
    private Marker marker;
    private LatLng latLng;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.map_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // Reuses a map fragment that the child manager already holds, for example after a restore.
        // Otherwise it adds a new one.
        if (supportMapFragment == null) {
            supportMapFragment = SupportMapFragment.newInstance();
            getChildFragmentManager().beginTransaction().add(R.id.map, supportMapFragment).commit();
        }
        mMap = supportMapFragment.getExtendedMap();
        mMap.setMyLocationEnabled(true);
        mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(android.location.Location location) {
                // Overwritten on every update, so the button always returns the newest fix.
                latLng = new LatLng(location.getLatitude(), location.getLongitude());
                // Only the first fix adds the marker and moves the camera. Later fixes move the
                // marker but leave the camera where the user put it.
                if (marker == null) {
                    marker = mMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .title(getString(R.string.your_location))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_green)));
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
                } else {
                    marker.setPosition(latLng);
                }
            }
        });
        view.findViewById(R.id.btn_use_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // Before the first fix latLng is null, so the caller reads a null LOCATION.
                data.putExtra("LOCATION", latLng);
                // RESULT_OK is set whether or not a fix arrived, and the whole host activity
                // finishes, not just this fragment.
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        });
    }
}
