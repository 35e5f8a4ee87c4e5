// Stand-in for Google Play Services' com.google.android.gms.location.Geofence (old API): a circular
// region known by its request id, with the transitions to report and an expiry.
package com.google.android.gms.location;

import android.os.SystemClock;

public interface Geofence {

	int GEOFENCE_TRANSITION_ENTER = 1;
	int GEOFENCE_TRANSITION_EXIT = 2;
	long NEVER_EXPIRE = -1L;

	String getRequestId();

	final class Builder {
		private String requestId;
		private double latitude;
		private double longitude;
		private float radius;
		private long expirationDuration;
		private int transitionTypes;

		public Builder setRequestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			return this;
		}

		/**
		 * Milliseconds from build() on, or NEVER_EXPIRE.
		 */
		public Builder setExpirationDuration(long durationMillis) {
			expirationDuration = durationMillis;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			this.transitionTypes = transitionTypes;
			return this;
		}

		public Geofence build() {
			if (requestId == null || radius <= 0 || transitionTypes == 0 || expirationDuration == 0) {
				throw new IllegalArgumentException("Request id, region, transition types and expiration must be set.");
			}
			long expiresAt = expirationDuration < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + expirationDuration;
			return new CircularGeofence(requestId, latitude, longitude, radius, transitionTypes, expiresAt);
		}
	}
}
