// Stand-in for Google Play Services' com.google.android.gms.location.LocationRequest (old API):
// the priority and intervals a LocationClient asks the platform location service for.
package com.google.android.gms.location;

public final class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
	public static final int PRIORITY_LOW_POWER = 104;

	private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
	private long interval = 60 * 60 * 1000;
	private long fastestInterval = interval / 6;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public int getPriority() {
		return priority;
	}

	public LocationRequest setInterval(long millis) {
		// The fastest interval stays as it was, whereas the real request resets it to a sixth of
		// the new interval unless it was set explicitly.
		interval = millis;
		return this;
	}

	public long getInterval() {
		return interval;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	public long getFastestInterval() {
		return fastestInterval;
	}
}
