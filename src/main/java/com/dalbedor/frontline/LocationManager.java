/*
 * Wraps a Play services LocationClient in one process-wide instance that passes location updates
 * on to every registered listener. getInstance builds that instance for the first non-null
 * activity and starts connecting. addListener and removeListener retune the one static
 * LocationRequest and submit it again on the UI thread: 5 s at high accuracy while any
 * FastLocationListener is registered, otherwise the profile from setProfile. A static Handler
 * fires after 240 s without an update and pushes the last known location, or an "empty"
 * placeholder, through onLocationChanged; each update restarts that countdown. A disconnect or a
 * failed connection clears the instance, so the next getInstance builds a fresh client.
 */
package com.dalbedor.frontline;

import android.app.Dialog;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IntDef;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.dalbedor.frontline.activities.BaseActivity;
import com.dalbedor.frontline.fragments.SimpleDialogFragment;
import com.dalbedor.frontline.fragments.SimpleDialogFragment_;
import com.dalbedor.frontline.util.CrashLogUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LocationManager implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {

    /**
     * Accuracy codes taken by setProfile, each mapped there to a LocationRequest priority.
     */
    public static final int TRACKING_ACCUARACY_HIGHT = 0;
    public static final int TRACKING_ACCURACY_NORMAL = 1;
    public static final int TRACKING_ACCURACY_LOW = 2;
    /**
     * Interval in ms used for both interval and fastest interval while a FastLocationListener is
     * registered.
     */
    private static final int FAST_UPDATE_INTERVAL = 5000;

    private static final String TAG = "LocationManagerI";

    private LocationClient mLocationClient;

    /**
     * Limits setProfile's first argument to the three accuracy codes above, for lint checks.
     */
    @IntDef({TRACKING_ACCURACY_LOW, TRACKING_ACCURACY_NORMAL, TRACKING_ACCUARACY_HIGHT})
    public @interface TrackingAccuracy {}

    /**
     * Profile defaults: balanced priority, updates every 40 s, and a 240 s silence before the
     * timeout fallback fires; setProfile overwrites the first two.
     */
    private static int sLocationPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    private static int sGpsUpdateInterval = 40 * 1000;
    private static int sNoGpsUpdateInterval = 4 * 60 * 1000;

    /**
     * The one live instance, or null after onDisconnected or onConnectionFailed until getInstance
     * builds a new one.
     */
    private static LocationManager thisInstance;
    /**
     * Static and shared, so setProfile can retune it; the settings only reach the client when
     * requestUpdates submits it again.
     */
    private static LocationRequest mLocationRequest;
    private List<LocationListener> locationListeners;
    /**
     * The last non-null activity given to getInstance; it is the context for the client and
     * dialogs and the thread that runs update requests and the timer setup.
     */
    protected static BaseActivity activity;

    /**
     * Set when the update request threw, so that onConnected can submit it again once the client
     * is connected.
     */
    private boolean hasRequestedUpdates = false;

    private static final int TIMER_HANDLER_WHAT = 255;

    /**
     * Posted through runOnUiThread so every update request is made on the main thread.
     */
    private Runnable locationUpdatesRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                mLocationClient.requestLocationUpdates(mLocationRequest, LocationManager.this);
            } catch (Throwable exception) {
                // If the request throws, for example while the client is still connecting, it is
                // only logged here and is replayed later.
                hasRequestedUpdates = true;
                Log.i(TAG, "", exception);
            }
        }
    };

    /**
     * Does not connect; getInstance calls initLocationClient right after building the instance.
     */
    protected LocationManager(BaseActivity baseActivity) {
        super();
        locationListeners = new LinkedList<LocationListener>();
        activity = baseActivity;
    }

    /**
     * Builds the request from the current profile, then connects asynchronously with this object
     * as both callback; onConnected or onConnectionFailed follows.
     */
    private void initLocationClient() {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(sLocationPriority);
        mLocationRequest.setInterval(sGpsUpdateInterval);
        mLocationRequest.setFastestInterval(sGpsUpdateInterval);

        mLocationClient = new LocationClient(activity, this, this);
        mLocationClient.connect();
    }

    /**
     * With a null activity the current instance, possibly null, is returned and the stored
     * activity is kept; a non-null activity replaces the stored one even when an instance already
     * exists.
     */
    public static synchronized LocationManager getInstance(BaseActivity baseActivity) {
        if (baseActivity != null) {
            activity = baseActivity;
            if (thisInstance == null) {
                thisInstance = new LocationManager(activity);
                thisInstance.initLocationClient();
            }
        }
        return thisInstance;
    }

    /**
     * Registering a listener again does not duplicate it, because of the contains check, but still
     * retunes, re-requests updates and makes sure the timeout is pending.
     */
    public void addListener(LocationListener listener) {
        if (!mLocationClient.isConnected() || mLocationClient.isConnecting()) {
            mLocationClient.connect();
        }

        if (!locationListeners.contains(listener)) {
            locationListeners.add(listener);
        }

        // Retunes before requesting, so adding the first FastLocationListener switches the request
        // to 5 s high accuracy; while the client is not yet connected this step is skipped.
        changeUpdateFrequency();
        requestUpdates();

        // Run on the UI thread so the lazily created Handler binds to the main thread's Looper.
        activity.runOnUiThread(new TimerHandlerPreapareRunnable());
    }

    private void requestUpdates() {
        if (activity != null) {
            activity.runOnUiThread(locationUpdatesRunnable);
        }
    }

    /**
     * Removing the last listener stops the timeout and the client updates; otherwise the request
     * is retuned, for example from 5 s back to the profile interval once the last
     * FastLocationListener is gone.
     */
    public void removeListener(LocationListener listener) {
        locationListeners.remove(listener);
        if (locationListeners.isEmpty()) {
            cancelTimer(false);
            if (mLocationClient.isConnected()) {
                mLocationClient.removeLocationUpdates(this);
            }
        } else {
            changeUpdateFrequency();
            requestUpdates();
        }
    }

    public void removeAllListeners() {
        locationListeners.clear();
        cancelTimer(false);
        if (mLocationClient.isConnected()) {
            Log.i(TAG, "removing location updates");
            mLocationClient.removeLocationUpdates(this);
        }
    }

    /**
     * Never returns null: without a last known fix it returns a placeholder whose provider is
     * "empty" and starts a reconnect.
     */
    public Location getMyLocation() {
        Location location = new Location("empty");

        try {
            if (mLocationClient.getLastLocation() != null) {
                location = mLocationClient.getLastLocation();
            } else {
                mLocationClient.connect();
            }
        } catch (Exception e) {
            if (!(mLocationClient.isConnected() && mLocationClient.isConnecting())) {
                mLocationClient.connect();
            }
        }

        return location;
    }

    /**
     * True when at least one registered listener implements FastLocationListener; for example one
     * such listener among three is enough.
     */
    private boolean requiresFastLocationUpdates() {
        for (LocationListener listener : locationListeners) {
            if (listener instanceof FastLocationListener) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only changes the shared request object; the new values take effect when it is submitted
     * again.
     */
    private void changeUpdateFrequency() {
        if (mLocationClient == null || !mLocationClient.isConnected()
                || mLocationRequest == null) {
            return;
        }

        try {
            if (requiresFastLocationUpdates()) {
                mLocationRequest.setInterval(FAST_UPDATE_INTERVAL);
                mLocationRequest.setFastestInterval(FAST_UPDATE_INTERVAL);
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            } else {
                mLocationRequest.setInterval(sGpsUpdateInterval);
                mLocationRequest.setFastestInterval(sGpsUpdateInterval);
                mLocationRequest.setPriority(sLocationPriority);
            }
        } catch (Throwable error) {
            Log.wtf(TAG, error);
        }
    }

    /**
     * gpsUpdateInterval is in seconds: 30 becomes 30000 ms for both interval and fastest interval.
     * An unknown accuracy code falls back to balanced priority.
     */
    public static void setProfile(@TrackingAccuracy int trackingAccuracy, int gpsUpdateInterval) {
        switch (trackingAccuracy) {
            case TRACKING_ACCURACY_LOW:
                sLocationPriority = LocationRequest.PRIORITY_LOW_POWER;
                break;
            case TRACKING_ACCURACY_NORMAL:
                sLocationPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                break;
            case TRACKING_ACCUARACY_HIGHT:
                sLocationPriority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                break;
            default:
                sLocationPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        }
        sGpsUpdateInterval = gpsUpdateInterval * 1000;

        // With no instance only the static fields change, and initLocationClient reads them later.
        // With an instance the profile is applied and resubmitted at once, even while a
        // FastLocationListener is registered, until the next changeUpdateFrequency call.
        if (thisInstance != null && thisInstance.mLocationClient != null) {
            if (mLocationRequest == null) {
                mLocationRequest = LocationRequest.create();
            }
            mLocationRequest.setPriority(sLocationPriority);
            mLocationRequest.setInterval(sGpsUpdateInterval);
            mLocationRequest.setFastestInterval(sGpsUpdateInterval);
            thisInstance.requestUpdates();
        }
    }

    /**
     * Removes any pending timeout; with reschedule true the full 240 s countdown starts again. It
     * does nothing until the Handler has been created.
     */
    private static void cancelTimer(boolean reschedule) {
        if (timeoutTimerHandler != null) {
            timeoutTimerHandler.removeMessages(TIMER_HANDLER_WHAT);
            if (reschedule) {
                timeoutTimerHandler.sendEmptyMessageDelayed(TIMER_HANDLER_WHAT,
                        sNoGpsUpdateInterval);
            }
        }
    }

    /**
     * Returns true only when Play services are available. Otherwise it shows the services error
     * dialog if the activity is active. Request code CONNECTION_FAILURE_RESOLUTION_REQUEST is the
     * same one onConnectionFailed uses.
     */
    protected boolean servicesConnected(ConnectionResult connectionResult) {
        boolean isConnected = false;
        // Availability is checked against the device's current state; the passed result only
        // supplies the error code for the dialog.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode == ConnectionResult.SUCCESS) {
            Log.d(TAG, "ConnectionResult SUCCESS");
            isConnected = true;
        } else {
            if (connectionResult != null) {
                int errorCode = connectionResult.getErrorCode();
                Dialog dlg = GooglePlayServicesUtil.getErrorDialog(errorCode, activity,
                        BaseActivity.CONNECTION_FAILURE_RESOLUTION_REQUEST);
                if (dlg != null && activity.isActive()) {
                    SimpleDialogFragment dialogFragment = SimpleDialogFragment_.builder().build();
                    dialogFragment.setDialog(dlg);
                    dialogFragment.show(activity.getSupportFragmentManager(), "google play services");
                }
            }
        }
        return isConnected;
    }

    /**
     * Static, so it outlives a cleared instance; it is created once on the UI thread and never
     * recreated.
     */
    private static GPSTimeoutTimerHandler timeoutTimerHandler;

    private class TimerHandlerPreapareRunnable implements Runnable {

        @Override
        public void run() {
            if (timeoutTimerHandler == null) {
                timeoutTimerHandler = new GPSTimeoutTimerHandler();
            }

            // Starts a countdown only when none is pending, so repeated addListener calls do not
            // push back a timeout that is already running.
            if (!timeoutTimerHandler.hasMessages(TIMER_HANDLER_WHAT)) {
                boolean result = timeoutTimerHandler.sendEmptyMessageDelayed(TIMER_HANDLER_WHAT,
                        sNoGpsUpdateInterval);
                // False means the message was not queued and no timeout will fire; this is only
                // logged.
                if (!result) {
                    CrashLogUtil.logMessage("sendEmptyMessageDelayed returned false");
                }
            }
        }
    }

    /*
     * Called by Location Services when the request to connect the client
     * finishes successfully. At this point, you can request the current
     * location or start periodic updates
     */
    @Override
    public void onConnected(Bundle dataBundle) {
        Log.i(TAG, "Connected");
        // Replays an update request that threw in locationUpdatesRunnable before the connection
        // was up, tuned first, as changeUpdateFrequency skipped that while not connected.
        if (hasRequestedUpdates) {
            changeUpdateFrequency();
            mLocationClient.requestLocationUpdates(mLocationRequest, this);
            hasRequestedUpdates = false;
        }
    }

    /*
     * Called by Location Services if the connection to the location client
     * drops because of an error.
     */
    @Override
    public void onDisconnected() {
        Log.e(TAG, "Disconnected");
        cancelTimer(false);
        // The listener list goes away with the old instance; the timeout Handler then does nothing
        // because it finds no instance.
        thisInstance = null;
    }

    /*
     * Called when the attempt to connect the location client fails, with the
     * result of the connection attempt passed in as a ConnectionResult.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.w(TAG, "Connection Failed");
        // servicesConnected shows its own dialog only when Play services as a whole are
        // unavailable; its result is ignored here.
        thisInstance = null;
        servicesConnected(connectionResult);
        if (connectionResult.hasResolution()) {
            try {
                /*
                 * Start an Activity that tries to resolve the error. The
                 * resolution (if successful) is returned to onActivityResult().
                 */
                connectionResult.startResolutionForResult(activity, BaseActivity.CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                /*
                 * Thrown if Google Play services canceled the original
                 * PendingIntent
                 */
                CrashLogUtil.logMessage("LocationManagerI Google Play services canceled the originalPendingIntent");
                Log.wtf(TAG, e);
            }

        } else {
            /*
             * If no resolution is available, display a dialog to the user with
             * the error.
             */
            CrashLogUtil
                    .logMessage("LocationManagerI No resolution is available: " + "code " + connectionResult.getErrorCode());

            int errorCode = connectionResult.getErrorCode();
            Dialog dlg = GooglePlayServicesUtil.getErrorDialog(errorCode, activity, BaseActivity.CONNECTION_FAILURE_RESOLUTION_REQUEST);
            if (dlg != null && activity.isActive()) {
                SimpleDialogFragment dialogFragment = SimpleDialogFragment_.builder().build();
                dialogFragment.setDialog(dlg);
                dialogFragment.show(activity.getSupportFragmentManager(), "Location Updates");
            } else {
                // A Toast is shown when there is no dialog or the activity is not active.
                Toast.makeText(activity, R.string.could_not_resolve_google_api_errors,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /*
     * Called every time there is a location update. Reschedules the no-GPS
     * timer and passes the new location on to all listeners.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.v(TAG, "Location update: " + location + "; GPS interval: "
                + mLocationRequest.getInterval() + "; Location Priority: "
                + mLocationRequest.getPriority());
        // Every update, including the fallback below, restarts the 240 s countdown; with no real
        // fixes the fallback therefore repeats every 240 s.
        cancelTimer(true);

        // Listeners may receive the "empty"-provider fallback from the timeout handler, not only
        // real fixes. A copy is walked, so a listener may add or remove listeners from here.
        for (LocationListener listener : new ArrayList<LocationListener>(locationListeners)) {
            if (listener != null) {
                listener.onLocationChanged(location);
            }
        }
    }

    /**
     * A static class, so it holds no reference to an instance; it reaches the live one through
     * thisInstance.
     */
    private static class GPSTimeoutTimerHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (thisInstance != null) {
                Log.e(TAG, "handleMessage!!!");
                // Passes the last known fix, or the "empty" placeholder, to all listeners as if it
                // were a real update.
                thisInstance.onLocationChanged(thisInstance.getMyLocation());
            }
        }
    }

    /**
     * Has no methods of its own; registering a listener that implements it is what switches
     * updates to the fast 5 s, high-accuracy request.
     */
    public interface FastLocationListener extends LocationListener {
    }
}
