package com.dalbedor.frontline;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.HashSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The device's location service as it treats an app that targets SDK 19: GpsStatus listeners are
 * accepted (Robolectric's SDK 35 service refuses them whatever the app targets). Installed for
 * every test by robolectric.properties.
 */
@Implements(LocationManager.class)
public class LegacyGpsStatusShadow extends ShadowLocationManager {

	private final HashSet<GpsStatus.Listener> listeners = new HashSet<GpsStatus.Listener>();

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		listeners.add(listener);
		return true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		listeners.remove(listener);
	}
}
