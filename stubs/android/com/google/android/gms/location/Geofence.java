// Stand-in for Google Play Services' com.google.android.gms.location.Geofence (old API): a circular
// region known by its request id. As the app asks, it reports exits and does not expire.
package com.google.android.gms.location;

public interface Geofence {

	int GEOFENCE_TRANSITION_EXIT = 2;
	long NEVER_EXPIRE = -1L;

	String getRequestId();

	final class Builder {
		private String requestId;
		private double latitude;
		private double longitude;
		private float radius;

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

		public Builder setExpirationDuration(long durationMillis) {
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			return this;
		}

		public Geofence build() {
			return new CircularGeofence(requestId, latitude, longitude, radius);
		}
	}
}
