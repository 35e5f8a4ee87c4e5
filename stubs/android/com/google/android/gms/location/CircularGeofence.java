// Part of the stand-in for Google Play Services' location API (old): the Geofence that
// Geofence.Builder builds, with what LocationClient needs to watch it.
package com.google.android.gms.location;

import android.location.Location;

final class CircularGeofence implements Geofence {

	private final String requestId;
	private final double latitude;
	private final double longitude;
	private final float radius;

	CircularGeofence(String requestId, double latitude, double longitude, float radius) {
		this.requestId = requestId;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
	}

	@Override
	public String getRequestId() {
		return requestId;
	}

	boolean contains(Location location) {
		float[] distance = new float[1];
		Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), distance);
		return distance[0] <= radius;
	}
}
