/*
 * Starts and stops two feeds into InactivityService_: activity recognition updates from Google
 * Play services and a repeating wake-up alarm, both every 30 seconds. startUpdates and stopUpdates
 * set the isUpdating flag that onConnected reads, and all three are synchronized on the one
 * instance. A stop made while the client is still connecting therefore keeps the later connection
 * from requesting updates. A failed connection is only logged, and the alarm keeps running
 * regardless.
 */
package com.dalbedor.frontline;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.dalbedor.frontline.service.InactivityService;
import com.dalbedor.frontline.service.InactivityService_;

/**
 * Single process-wide switch for inactivity tracking while a user is logged in: detected
 * activities and a repeating check both reach InactivityService_, which raises the levels.
 */
public class InactivityManager implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {

    private static final String TAG = "InactivityManager";
    /**
     * Milliseconds between detected activities and between inactivity checks.
     */
    private static final int UPDATE_INTERVAL = 30 * 1000;

    private static InactivityManager thisInstance;

    private Context context;
    private ActivityRecognitionClient recognitionClient;
    /**
     * Kept in a field because removing updates takes the same PendingIntent they were requested
     * with; FLAG_UPDATE_CURRENT keeps reusing one intent for request code 0.
     */
    private PendingIntent recognitionPendingIntent;
    private boolean isUpdating = false;

    private InactivityManager(Context context) {
        this.context = context;
        recognitionPendingIntent = PendingIntent.getService(context, 0,
                new Intent(context, InactivityService_.class), PendingIntent.FLAG_UPDATE_CURRENT);
        recognitionClient = new ActivityRecognitionClient(context, this, this);
    }

    public static synchronized InactivityManager getInstance(Context context) {
        if (thisInstance == null) {
            // The application context keeps this long-lived instance from holding on to whichever
            // activity or service called first.
            thisInstance = new InactivityManager(context.getApplicationContext());
        }
        return thisInstance;
    }

    /**
     * A new session starts with no level raised and the inactivity clock at zero.
     */
    public synchronized void startUpdates() {
        isUpdating = true;
        InactivityService.clearAlarmLevel();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first check fires one interval after the start, e.g. 30 s later, then every 30 s,
        // waking the device if it is asleep.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + UPDATE_INTERVAL,
                UPDATE_INTERVAL, InactivityService.getSycroPendingIntent(context));
        if (recognitionClient.isConnected()) {
            recognitionClient.requestActivityUpdates(UPDATE_INTERVAL, recognitionPendingIntent);
        } else {
            // Updates are then requested from onConnected once the connection is up.
            recognitionClient.connect();
        }
    }

    public synchronized void stopUpdates() {
        isUpdating = false;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(InactivityService.getSycroPendingIntent(context));
        // A client that never connected has no updates to remove, so only the alarm is cancelled.
        if (recognitionClient.isConnected()) {
            recognitionClient.removeActivityUpdates(recognitionPendingIntent);
        }
    }

    /**
     * Updates are requested only if tracking was not stopped while connecting.
     */
    @Override
    public synchronized void onConnected(Bundle connectionHint) {
        if (isUpdating) {
            recognitionClient.requestActivityUpdates(UPDATE_INTERVAL, recognitionPendingIntent);
        }
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.w(TAG, "activity recognition unavailable: " + connectionResult.getErrorCode());
    }
}
