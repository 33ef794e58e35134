/*
 * Ties a fused-location client to the screen's visible lifetime: onCreate builds it, onStart
 * connects it, and once it is connected the last known location seeds latLng before high-accuracy
 * updates are requested. onStop removes the updates and disconnects. The connection callback and
 * the listener both write latLng, so a subclass reads whichever fix arrived most recently.
 */
package com.obmenia.lenzofleet.ui;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Base of the screens that need the device's location: latLng holds the latest fix (null until
 * one is known) while the screen is started.
 */
public class DialogFragmentActivityLocation extends DialogFragmentActivity {

	protected Location latLng;

	private GoogleApiClient locationClient;
	/**
	 * Asks for a fix every 10 s (10000 ms), but takes fixes as often as every 5 s when they are
	 * available sooner.
	 */
	private final LocationRequest locationRequest = new LocationRequest()
			.setInterval(10000).setFastestInterval(5000)
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			latLng = location;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		locationClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
					@Override
					public void onConnected(Bundle connectionHint) {
						Location last = LocationServices.FusedLocationApi.getLastLocation(locationClient);
						// A null last location leaves latLng as it was, so a fix from before
						// onStop survives a restart.
						if (last != null)
							latLng = last;
						LocationServices.FusedLocationApi.requestLocationUpdates(locationClient,
								locationRequest, locationListener);
					}

					@Override
					public void onConnectionSuspended(int cause) {
					}
				})
				.addApi(LocationServices.API)
				.build();
	}

	@Override
	protected void onStart() {
		super.onStart();
		locationClient.connect();
	}

	@Override
	protected void onStop() {
		// removeLocationUpdates needs a connected client; if the connection never finished, only
		// disconnect runs.
		if (locationClient.isConnected())
			LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, locationListener);
		locationClient.disconnect();
		super.onStop();
	}

	/**
	 * True when the GPS or the network location provider is on.
	 */
	protected boolean isLocationOn() throws Exception {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
}
