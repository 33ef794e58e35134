/*
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms:play-services-base),
 * which no package registry serves. The app only names the type in
 * GoogleApiClient.OnConnectionFailedListener; the stand-in never fails to connect.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
