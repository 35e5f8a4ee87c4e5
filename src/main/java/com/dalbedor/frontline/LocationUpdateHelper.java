/*
 * A single bean that takes fixes from LocationManager and GPS events from the platform location
 * service and turns them into no-GPS notifications, duty-area and notification-zone checks, and
 * uploads to the server. startLocationUpdates registers it as a LocationManager listener and a
 * GpsStatus listener and registers a receiver for provider changes; stopLocationUpdates undoes all
 * three. Each fix is uploaded on a background thread, and the result goes to the UI by local
 * broadcast. Inside or outside state is kept in GeofenceManager, so changes between fixes can be
 * detected.
 */
package com.dalbedor.frontline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.model.LatLng;
import com.dalbedor.frontline.activities.BaseActivity;
import com.dalbedor.frontline.entities.DutyArea;
import com.dalbedor.frontline.util.GeoUtils;
import com.dalbedor.frontline.util.NetworkUtil;
import com.dalbedor.frontline.webapi.WebAPIException;
import com.dalbedor.frontline.webapi.WebAPIHelper;

import java.util.ArrayList;
import java.util.Iterator;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

@EBean(scope = EBean.Scope.Singleton)
public class LocationUpdateHelper implements LocationListener, GpsStatus.Listener {

    private static final String TAG = "LocationUpdateHelper";
    /**
     * The platform broadcast sent when location providers are turned on or off.
     */
    private static final String ACTION_GPS = "android.location.PROVIDERS_CHANGED";
    public static final String TRACKING_ENABLED_ACTION = "com.dalbedor.frontline.TRACKING_ENABLED_ACTION";
    public static final String TRACKING_ENABLED_ACTION_EXTRA = "com.dalbedor.frontline.TRACKING_ENABLED_ACTION_EXTRA";
    /**
     * Static count of upload failures in a row; it goes back to 0 on a success or when it reaches
     * 2.
     */
    private static int FAILED_UPDATE_LOCATION_ATTEMPTS = 0;

    @Bean
    protected NotifyManager notifyManager;

    @Bean
    protected WebAPIHelper apiHelper;

    @RootContext
    protected Context context;

    @SystemService
    protected android.location.LocationManager systemLocationManager;

    private BroadcastReceiver gpsReceiver;

    private void registerReceiverGPS(){
        // The null check keeps repeated startLocationUpdates calls from registering a second
        // receiver.
        if (gpsReceiver == null) {
            IntentFilter theFilter = new IntentFilter();
            theFilter.addAction(ACTION_GPS);

            gpsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        String action = intent.getAction();
                        if (action != null && action.equals(ACTION_GPS)) {
                            checkGPS();
                        }
                    }
                }
            };
            context.registerReceiver(gpsReceiver, theFilter);
        }
    }

    /**
     * Acts only when GPS is off, and reuses the STOPPED path, where a disabled provider shows the
     * no-GPS notification.
     */
    private void checkGPS() {
        if (context != null) {
            boolean enabled = systemLocationManager.isProviderEnabled(
                    android.location.LocationManager.GPS_PROVIDER);
            if (!enabled) {
                onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
            }
        }
    }

    public void startLocationUpdates(BaseActivity activity) {
        try {
            // Looper.prepare throws when the thread already has a Looper, such as the main thread;
            // that case is ignored, so the method works from either kind of thread.
            Looper.prepare();
        } catch (Throwable ex) {
            // ignore
        }

        systemLocationManager.addGpsStatusListener(this);
        // Passing the activity also makes it the one LocationManager uses for its UI work.
        LocationManager.getInstance(activity).addListener(this);
        registerReceiverGPS();
    }

    public void stopLocationUpdates(BaseActivity activity) {
        systemLocationManager.removeGpsStatusListener(this);
        LocationManager.getInstance(activity).removeListener(this);

        if (gpsReceiver != null) {
            context.unregisterReceiver(gpsReceiver);
            // Cleared so a later startLocationUpdates registers a new receiver.
            gpsReceiver = null;
        }
    }

    /**
     * Also receives the "empty" placeholder from LocationManager's timeout; noLocationAvailable
     * decides which branch runs, and the location is uploaded in both cases.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (GeoUtils.noLocationAvailable(location)) {
            notifyManager.showNoGpsNotification();
        } else {
            notifyManager.hideNoGpsNotification();

            checkIfExitingDutyArea(location);
            checkIfEnteringNotificationZone(location);
        }

        sendLocationToServer(location);
    }

    /**
     * Counts the satellites in the current status for every event, but only STARTED and STOPPED
     * change anything. For example, STOPPED with GPS enabled and 5 satellites shows no
     * notification.
     */
    @Override
    public void onGpsStatusChanged(int event) {
        GpsStatus status = systemLocationManager.getGpsStatus(null);
        int satsCount = 0;
        Iterator<GpsSatellite> sats = status.getSatellites().iterator();

        while (sats.hasNext()) {
            sats.next();
            satsCount++;
        }

        if (GpsStatus.GPS_EVENT_STARTED == event) {
            notifyManager.hideNoGpsNotification();
        } else if (GpsStatus.GPS_EVENT_STOPPED == event) {
            boolean enabled = systemLocationManager
                    .isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
            if (satsCount == 0 || !enabled) {
                notifyManager.showNoGpsNotification();
            }
        }
    }

    /**
     * Runs off the UI thread, so several uploads may be in progress at once.
     */
    @Background
    protected void sendLocationToServer(Location location) {
        boolean isSuccess = false;

        if (NetworkUtil.isNetworkAvailable(context)) {
            try {
                apiHelper.updateLocation(location);
                isSuccess = true;
            } catch (WebAPIException e) {
                isSuccess = false;
                Log.w(TAG, e.preferServerMessage());
            } catch (Exception e) {
                isSuccess = false;
                Log.w(TAG, e);
            }
        } else {
            isSuccess = false;
            Log.w(TAG, "No internet");
        }

        sendUIUpdate(isSuccess);
    }

    /**
     * Synchronized because overlapping background uploads update the same counter. Fail, fail
     * sends one "disabled" broadcast on the second failure; fail, success sends "enabled" and
     * resets the count.
     */
    private synchronized void sendUIUpdate(boolean succeedToUpdate) {
        if (succeedToUpdate) {
            sendMessage(true);
            FAILED_UPDATE_LOCATION_ATTEMPTS = 0;
        } else {
            FAILED_UPDATE_LOCATION_ATTEMPTS++;
            if (FAILED_UPDATE_LOCATION_ATTEMPTS == 2) {
                sendMessage(false);
                FAILED_UPDATE_LOCATION_ATTEMPTS = 0;
            }
        }
    }

    private void sendMessage(boolean isEnabled) {
        Intent intent = new Intent(TRACKING_ENABLED_ACTION);
        intent.putExtra(TRACKING_ENABLED_ACTION_EXTRA, isEnabled);
        // A local broadcast, so only receivers inside this app get the tracking state.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The point counts as inside when it lies in any duty area, and an empty list counts as
     * inside. The exit screen opens only on an inside-to-outside transition.
     */
    private void checkIfExitingDutyArea(Location location) {
        // Failures in the lookup or the polygon test are only logged, so a bad area never stops
        // the upload that follows.
        try {
            GeofenceManager gm = GeofenceManager.getInstance(null);
            if (gm != null) {
                ArrayList<ArrayList<LatLng>> dutyAreas = gm.getDutyAreas();
                if (!GeoUtils.noLocationAvailable(location) && dutyAreas != null) {
                    LatLng pt = GeoUtils.locationToLatLng(location);
                    boolean wasInside = gm.isInsideDutyArea();

                    // Being inside any one of the duty areas counts as inside
                    for (ArrayList<LatLng> dutyArea : dutyAreas) {
                        if (GeoUtils.pointInPolygon(pt, dutyArea)) {
                            gm.setIsInsideDutyArea(true);
                            return;
                        }
                    }
                    // With no match the state becomes false, unless the list is empty. For
                    // example, a point that was inside, with two areas and inside neither, opens
                    // the exit screen once; on the next fix wasInside is false, so it is not
                    // opened again.
                    gm.setIsInsideDutyArea(dutyAreas.isEmpty());
                    if (wasInside && !dutyAreas.isEmpty()) {
                        onExitedDutyArea();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Mirrors the duty-area check, but fires on an outside-to-inside change; with no matching
     * zone, or an empty list, the state becomes false.
     */
    private void checkIfEnteringNotificationZone(Location location) {
        try {
            GeofenceManager gm = GeofenceManager.getInstance(null);
            if (gm != null) {
                ArrayList<ArrayList<LatLng>> notificationZones = gm.getNotificationZones();
                if (!GeoUtils.noLocationAvailable(location) && notificationZones != null) {
                    LatLng pt = GeoUtils.locationToLatLng(location);
                    boolean wasInside = gm.isInsideNotificationZone();

                    for (ArrayList<LatLng> zone : notificationZones) {
                        if (GeoUtils.pointInPolygon(pt, zone)) {
                            gm.setIsInsideNotificationZone(true);
                            if (!wasInside) {
                                onEnteredNotificationZone(location);
                            }
                            return;
                        }
                    }
                    gm.setIsInsideNotificationZone(false);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    private void onExitedDutyArea() {
        Intent exitIntent = new Intent("com.dalbedor.frontline.ACTION_EXIT_FOOTPRINT_AREA");
        // Needed because the context is the bean's root context, which need not be an Activity.
        exitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(exitIntent);
    }

    /**
     * The polygons from getNotificationZones carry no DutyArea, so this searches the
     * TYPE_NOTIFICATION areas again and notifies only for the first one that contains the point.
     */
    private void onEnteredNotificationZone(Location location) {
        GeofenceManager gm = GeofenceManager.getInstance(null);
        if (gm != null) {
            ArrayList<DutyArea> dutyAreas = gm.getAllDutyAreas();
            if (!GeoUtils.noLocationAvailable(location) && dutyAreas != null) {
                LatLng pt = GeoUtils.locationToLatLng(location);
                for (DutyArea dutyArea : dutyAreas) {
                    if (dutyArea.type == DutyArea.TYPE_NOTIFICATION) {
                        ArrayList<LatLng> areaPoints = dutyArea.getAreaPoints();
                        boolean isInside = GeoUtils.pointInPolygon(pt, areaPoints);
                        if (isInside) {
                            notifyManager.showEnteredZoneNotification(context, dutyArea);
                            return;
                        }
                    }
                }
            }
        }
    }
}
