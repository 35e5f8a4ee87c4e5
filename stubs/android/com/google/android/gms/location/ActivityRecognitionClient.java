// Stand-in for Google Play Services' com.google.android.gms.location.ActivityRecognitionClient (old
// API). It judges the user's activity from the speed of the platform's location fixes (the fix's own
// speed, else distance over time since the previous fix): 7 m/s or more is IN_VEHICLE, 0.5 m/s or more
// ON_FOOT, slower STILL. Each fix sends the requested PendingIntent an intent carrying an
// ActivityRecognitionResult, as the real service does.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import java.util.Collections;

public class ActivityRecognitionClient extends PlatformClient {

	private PendingIntent callbackIntent;
	private Location previousFix;

	private final android.location.LocationListener detector = new android.location.LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			float speed = location.hasSpeed() ? location.getSpeed() : 0;
			if (!location.hasSpeed() && previousFix != null && location.getTime() > previousFix.getTime()) {
				speed = previousFix.distanceTo(location) * 1000f / (location.getTime() - previousFix.getTime());
			}
			previousFix = location;
			int type = speed >= 7 ? DetectedActivity.IN_VEHICLE : speed >= 0.5f ? DetectedActivity.ON_FOOT : DetectedActivity.STILL;
			ActivityRecognitionResult result = new ActivityRecognitionResult(Collections.singletonList(new DetectedActivity(type, 100)),
					System.currentTimeMillis(), location.getElapsedRealtimeNanos() / 1000000);
			try {
				callbackIntent.send(context, 0, new Intent().putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, result));
			} catch (PendingIntent.CanceledException e) {
				Log.w("ActivityRecognition", "detected activity not delivered", e);
			}
		}
	};

	public ActivityRecognitionClient(Context context, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
		super(context, connectionCallbacks);
	}

	/**
	 * Replaces any earlier request; fixes are taken at most every detectionIntervalMillis.
	 */
	public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
		checkConnected();
		platform.removeUpdates(detector);
		this.callbackIntent = callbackIntent;
		previousFix = null;
		requestFixes(detectionIntervalMillis, true, detector);
	}

	public void removeActivityUpdates(PendingIntent callbackIntent) {
		checkConnected();
		if (callbackIntent.equals(this.callbackIntent)) {
			platform.removeUpdates(detector);
			this.callbackIntent = null;
		}
	}
}
