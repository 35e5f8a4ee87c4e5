// Part of the stand-in for Google Play Services' location API (old): what LocationClient and
// ActivityRecognitionClient share, an asynchronous connect and the platform's
// android.location.LocationManager as the source of fixes.
package com.google.android.gms.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

abstract class PlatformClient implements GooglePlayServicesClient {

	final Context context;
	final android.location.LocationManager platform;
	final Handler handler = new Handler(Looper.getMainLooper());
	private final ConnectionCallbacks connectionCallbacks;
	private boolean connected;
	private boolean connecting;

	PlatformClient(Context context, ConnectionCallbacks connectionCallbacks) {
		this.context = context;
		this.connectionCallbacks = connectionCallbacks;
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
				connected = true;
				connectionCallbacks.onConnected(null);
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

	void checkConnected() {
		if (!connected) {
			throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
		}
	}

	/**
	 * Fixes of every provider but the passive one (and GPS unless withGps) reach the listener on
	 * this thread's looper, or the main one when it has none.
	 */
	void requestFixes(long minTimeMillis, boolean withGps, android.location.LocationListener listener) {
		Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		for (String provider : platform.getAllProviders()) {
			if (!android.location.LocationManager.PASSIVE_PROVIDER.equals(provider)
					&& (withGps || !android.location.LocationManager.GPS_PROVIDER.equals(provider))) {
				platform.requestLocationUpdates(provider, minTimeMillis, 0, listener, looper);
			}
		}
	}
}
