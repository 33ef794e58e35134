/*
 * Stand-in for Google Maps' UiSettings (com.google.android.gms:play-services-maps), which no
 * package registry serves. The plain map view draws no controls, so the setting changes nothing.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
