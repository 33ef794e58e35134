/*
 * Stand-in for Android Maps Extensions' SupportMapFragment (com.androidmapsextensions), whose
 * served build only wraps Google's map renderer, which no registry serves. A support Fragment
 * showing the plain MapView of its stand-in GoogleMap; the map is there from construction on.
 */
package com.androidmapsextensions;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public GoogleMap getExtendedMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapView(inflater.getContext(), map);
    }

    @Override
    public void onResume() {
        super.onResume();
        map.resume(getActivity());
    }

    @Override
    public void onPause() {
        map.pause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        map.setView(null);
        super.onDestroyView();
    }
}
