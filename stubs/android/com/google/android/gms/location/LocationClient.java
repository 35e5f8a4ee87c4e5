// Stand-in for Google Play Services' com.google.android.gms.location.LocationClient (old API).
// Positions come from the platform's android.location.LocationManager: getLastLocation is the newest
// last-known fix of its providers, and requestLocationUpdates forwards that service's fixes.
// Added geofences are watched on the same fixes: leaving one sends its PendingIntent an intent such
// as the real service sends, which the static readers take apart: an int extra EXTRA_ERROR_CODE on
// failure, otherwise EXTRA_TRANSITION (Geofence.GEOFENCE_TRANSITION_EXIT) and EXTRA_GEOFENCE_LIST (a
// string array list of the triggering geofences' request ids). A run may deliver such an intent itself.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationClient extends PlatformClient {

	public static final String EXTRA_ERROR_CODE = "gms_error_code";
	public static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
	public static final String EXTRA_GEOFENCE_LIST = "com.google.android.location.intent.extra.geofence_list";

	private static final int STATUS_SUCCESS = 0;

	public interface OnAddGeofencesResultListener {
		void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
	}

	public interface OnRemoveGeofencesResultListener {
		void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);

		void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
	}

	private final Map<LocationListener, android.location.LocationListener> requests = new HashMap<LocationListener, android.location.LocationListener>();
	private final Map<PendingIntent, List<CircularGeofence>> geofences = new HashMap<PendingIntent, List<CircularGeofence>>();
	private final Map<CircularGeofence, Boolean> insideGeofences = new HashMap<CircularGeofence, Boolean>();

	private final android.location.LocationListener geofenceWatcher = new android.location.LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			checkGeofences(location);
		}
	};

	public LocationClient(Context context, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
		// The failure listener is dropped and never called, since connecting here cannot fail,
		// while the real client reports connection failures to it.
		super(context, connectionCallbacks);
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
	 * Replaces any earlier request of the same listener; low power leaves GPS out.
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
		// Only the fastest interval reaches the platform, as the minimum time between fixes, and
		// every priority but low power includes GPS, whereas the real client aims at the interval
		// the request sets.
		requestFixes(request.getFastestInterval(), request.getPriority() != LocationRequest.PRIORITY_LOW_POWER, forward);
		requests.put(listener, forward);
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener forward = requests.remove(listener);
		if (forward != null) {
			platform.removeUpdates(forward);
		}
	}

	public void addGeofences(List<Geofence> added, PendingIntent pendingIntent, final OnAddGeofencesResultListener listener) {
		checkConnected();
		if (geofences.isEmpty()) {
			requestFixes(0, true, geofenceWatcher);
		}
		List<CircularGeofence> watched = geofences.get(pendingIntent);
		if (watched == null) {
			watched = new ArrayList<CircularGeofence>();
			geofences.put(pendingIntent, watched);
		}
		final String[] requestIds = new String[added.size()];
		for (int i = 0; i < requestIds.length; i++) {
			requestIds[i] = added.get(i).getRequestId();
			watched.add((CircularGeofence) added.get(i));
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Every add succeeds here with status 0, while the real service can report
				// failure, such as when location access is off or too many geofences are
				// registered.
				listener.onAddGeofencesResult(STATUS_SUCCESS, requestIds);
			}
		});
	}

	public void removeGeofences(final PendingIntent pendingIntent, final OnRemoveGeofencesResultListener listener) {
		checkConnected();
		List<CircularGeofence> removed = geofences.remove(pendingIntent);
		if (removed != null) {
			insideGeofences.keySet().removeAll(removed);
		}
		if (geofences.isEmpty()) {
			platform.removeUpdates(geofenceWatcher);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRemoveGeofencesByPendingIntentResult(STATUS_SUCCESS, pendingIntent);
			}
		});
	}

	/**
	 * A geofence is left when a fix falls outside it after one inside.
	 */
	private void checkGeofences(Location location) {
		for (Map.Entry<PendingIntent, List<CircularGeofence>> entry : geofences.entrySet()) {
			ArrayList<String> exited = new ArrayList<String>();
			for (CircularGeofence geofence : entry.getValue()) {
				boolean inside = geofence.contains(location);
				boolean wasInside = Boolean.TRUE.equals(insideGeofences.put(geofence, inside));
				if (!inside && wasInside) {
					exited.add(geofence.getRequestId());
				}
			}
			sendExit(entry.getKey(), exited);
		}
	}

	private void sendExit(PendingIntent pendingIntent, ArrayList<String> requestIds) {
		if (requestIds.isEmpty()) {
			return;
		}
		Intent intent = new Intent().putExtra(EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_EXIT).putStringArrayListExtra(EXTRA_GEOFENCE_LIST, requestIds);
		try {
			pendingIntent.send(context, 0, intent);
		} catch (PendingIntent.CanceledException e) {
			Log.w("LocationClient", "geofence transition not delivered", e);
		}
	}

	public static boolean hasError(Intent intent) {
		return intent.hasExtra(EXTRA_ERROR_CODE);
	}

	public static int getErrorCode(Intent intent) {
		return intent.getIntExtra(EXTRA_ERROR_CODE, -1);
	}

	/**
	 * -1 when the intent carries no exit.
	 */
	public static int getGeofenceTransition(Intent intent) {
		int transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
		return transition == Geofence.GEOFENCE_TRANSITION_EXIT ? transition : -1;
	}

	/**
	 * Null when the intent carries no geofence list.
	 */
	public static List<Geofence> getTriggeringGeofences(Intent intent) {
		ArrayList<String> requestIds = intent.getStringArrayListExtra(EXTRA_GEOFENCE_LIST);
		if (requestIds == null) {
			return null;
		}
		List<Geofence> triggering = new ArrayList<Geofence>();
		for (final String requestId : requestIds) {
			triggering.add(new Geofence() {
				@Override
				public String getRequestId() {
					return requestId;
				}
			});
		}
		return triggering;
	}
}
