// Stand-in for Google Play Services' com.google.android.gms.location.LocationClient (old API).
// Positions come from the platform's android.location.LocationManager: getLastLocation is the newest
// last-known fix of its providers, and requestLocationUpdates forwards that service's fixes.
// The static readers take an intent such as the geofence service sends: an int extra
// EXTRA_ERROR_CODE on failure, otherwise EXTRA_TRANSITION (Geofence.GEOFENCE_TRANSITION_*) and
// EXTRA_GEOFENCE_LIST (a string array list of the triggering geofences' request ids).
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {

	public static final String EXTRA_ERROR_CODE = "gms_error_code";
	public static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
	public static final String EXTRA_GEOFENCE_LIST = "com.google.android.location.intent.extra.geofence_list";

	private static final int SERVICE_MISSING = 1;

	private final ConnectionCallbacks connectionCallbacks;
	private final OnConnectionFailedListener connectionFailedListener;
	private final android.location.LocationManager platform;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<LocationListener, android.location.LocationListener> requests = new HashMap<LocationListener, android.location.LocationListener>();
	private boolean connected;
	private boolean connecting;

	public LocationClient(Context context, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
		this.connectionCallbacks = connectionCallbacks;
		this.connectionFailedListener = connectionFailedListener;
		platform = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Connects asynchronously: the callback runs on the main thread.
	 */
	@Override
	public void connect() {
		if (connected || connecting) {
			return;
		}
		connecting = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				connecting = false;
				if (platform == null) {
					connectionFailedListener.onConnectionFailed(new ConnectionResult(SERVICE_MISSING, null));
				} else {
					connected = true;
					connectionCallbacks.onConnected(null);
				}
			}
		});
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public boolean isConnecting() {
		return connecting;
	}

	public Location getLastLocation() {
		checkConnected();
		Location newest = null;
		for (String provider : platform.getProviders(true)) {
			Location location = platform.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	/**
	 * Replaces any earlier request of the same listener. Fixes arrive on this thread's looper (the
	 * main one when it has none); low power leaves GPS out.
	 */
	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		checkConnected();
		removeLocationUpdates(listener);
		android.location.LocationListener forward = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		for (String provider : platform.getAllProviders()) {
			if (android.location.LocationManager.PASSIVE_PROVIDER.equals(provider)
					|| (request.getPriority() == LocationRequest.PRIORITY_LOW_POWER && android.location.LocationManager.GPS_PROVIDER.equals(provider))) {
				continue;
			}
			platform.requestLocationUpdates(provider, request.getFastestInterval(), 0, forward, looper);
		}
		requests.put(listener, forward);
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener forward = requests.remove(listener);
		if (forward != null) {
			platform.removeUpdates(forward);
		}
	}

	private void checkConnected() {
		if (!connected) {
			throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
		}
	}

	public static boolean hasError(Intent intent) {
		return intent.hasExtra(EXTRA_ERROR_CODE);
	}

	public static int getErrorCode(Intent intent) {
		return intent.getIntExtra(EXTRA_ERROR_CODE, -1);
	}

	/**
	 * -1 when the intent carries no known transition.
	 */
	public static int getGeofenceTransition(Intent intent) {
		int transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
		return transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_EXIT ? transition : -1;
	}

	/**
	 * Null when the intent carries no geofence list.
	 */
	public static List<Geofence> getTriggeringGeofences(Intent intent) {
		ArrayList<String> requestIds = intent.getStringArrayListExtra(EXTRA_GEOFENCE_LIST);
		if (requestIds == null) {
			return null;
		}
		List<Geofence> geofences = new ArrayList<Geofence>();
		for (final String requestId : requestIds) {
			geofences.add(new Geofence() {
				@Override
				public String getRequestId() {
					return requestId;
				}
			});
		}
		return geofences;
	}
}
