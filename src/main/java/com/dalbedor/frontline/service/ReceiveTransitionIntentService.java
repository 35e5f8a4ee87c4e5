package com.dalbedor.frontline.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.dalbedor.frontline.GeofenceManager;
import com.dalbedor.frontline.LocationManager;
import com.dalbedor.frontline.entities.GeofenceRegion;
import com.dalbedor.frontline.util.CrashLogUtil;
import com.dalbedor.frontline.util.GeoUtils;

import java.util.List;

import org.androidannotations.annotations.EService;

@EService
public class ReceiveTransitionIntentService extends IntentService {

	private static final String TAG = "ReceiveTransitionIntent";

    public static final String ACTION_EXIT_FOOTPRINT_AREA = "com.dalbedor.frontline.ACTION_EXIT_FOOTPRINT_AREA";

	/**
	 * A constructor is required, and must call the super
	 * IntentService(String) constructor with a name for the worker thread.
	 */
	public ReceiveTransitionIntentService() {
		super("ReceiveTransitionIntent");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// On an error the code is only logged and no transition is evaluated.
		if (LocationClient.hasError(intent)) {
			int errorCode = LocationClient.getErrorCode(intent);
			CrashLogUtil.logMessage("ReceiveTransitionIntent Location Services error: " + Integer.toString(errorCode));
		} else {
			// Get the type of transition (entry or exit)
			int transitionType = LocationClient.getGeofenceTransition(intent);
			List<Geofence> triggerList = LocationClient.getTriggeringGeofences(intent);
			// Test that a valid transition was reported
            if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT &&
                    triggerList.size() > 0) {
				// exiting while duty area, but we will check if there are some duty areas containing user
				// i don't make check for entering because seems there may be scenario when user will never receive this event
				if (!isStillInZone()) {
                    // Sent only for an exit with at least one triggering fence and a known
                    // location outside every region.
                    Intent exitFootPrintAreaIntent = new Intent(ACTION_EXIT_FOOTPRINT_AREA);
                    // NEW_TASK is required to start an activity from a service context.
                    exitFootPrintAreaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(exitFootPrintAreaIntent);
					Log.i(TAG, "ACTION_EXIT_FOOTPRINT_AREA sent");
				}
			}
		}
	}

    /**
     * Leans toward "inside": a missing manager, location or region list counts as still in the
     * zone, so no exit is raised then.
     */
    private boolean isStillInZone() {
        // true unless the user's known location lies outside every duty area
        LocationManager locManager = LocationManager.getInstance(null);
        if (locManager == null) {
            return true;
        }
        Location userLoc = locManager.getMyLocation();
        if (GeoUtils.noLocationAvailable(userLoc)) {
            return true;
        }

        GeofenceManager geofenceManager = GeofenceManager.getInstance(null);
        if (geofenceManager == null) {
            return true;
        }
        List<GeofenceRegion> regions = geofenceManager.getGeofenceRegions();
        if (regions == null) {
            return true;
        }
        for (GeofenceRegion region : regions) {
            Location center = new Location("empty");
            center.setLatitude(region.getLatitude());
            center.setLongitude(region.getLongitude());

            float distanceInMeters = center.distanceTo(userLoc);

            // A distance equal to the radius counts as inside.
            if (distanceInMeters <= region.getRadius()) {
                return true;
            }
        }
        return false;
    }
}
