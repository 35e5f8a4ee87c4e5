// Stand-in for Google Play Services' com.google.android.gms.location.Geofence (old API):
// a geofence known by its request id, and the transition types the service reports.
package com.google.android.gms.location;

public interface Geofence {

	int GEOFENCE_TRANSITION_ENTER = 1;
	int GEOFENCE_TRANSITION_EXIT = 2;

	String getRequestId();
}
