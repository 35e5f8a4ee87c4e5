/*
 * Reports whether the server can be reached while a client is bound. Binding starts a thread that,
 * every 20 seconds, sends a location with zeroed accuracy, bearing and altitude through
 * WebAPIHelper. A successful send reports connected at once and resets the failure counter;
 * failures, including having no network, are counted and reported as disconnected on the third one
 * in a row. Unbinding sets a flag that ends the loop after its current sleep, and the service then
 * stops itself.
 */
package com.dalbedor.frontline.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.dalbedor.frontline.util.NetworkUtil;
import com.dalbedor.frontline.webapi.WebAPIException;
import com.dalbedor.frontline.webapi.WebAPIHelper;
import com.dalbedor.frontline.webapi.WebAPIHelper_;

public class ConnectionStatusService extends Service {
    private static final String TAG = "ConnectionStatusService";
    /**
     * In milliseconds, passed to Thread.sleep.
     */
    private static final int UPDATE_PERIOD = 20000; // every 20 seconds
    private static final int MAX_CONNECTION_ATTEMPTS = 2;
    /**
     * Static, so the count is shared across instances; it is reset after a success or after a
     * disconnect report.
     */
    private static int CONNECTION_ATTEMPTS = 0;
    /**
     * Volatile so the loop thread sees the flag set by onUnbind on another thread.
     */
    private volatile boolean destroyTimerLoop = false;
    private ServerConnectionCallbacks mCallbacks;
    WebAPIHelper apiHelper;

    @Override
    public IBinder onBind(Intent intent) {
        // The helper is set before the thread starts so the loop never sees it unset; each onBind
        // call starts a new loop thread.
        apiHelper = WebAPIHelper_.getInstance_(ConnectionStatusService.this);
        Thread timer = new Thread(timerLoop);
        timer.start();
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        destroyTimerLoop = true;
        return super.onUnbind(intent);
    }

    private final IBinder binder = new ConnectionStatusServiceBinder();

    public ConnectionStatusService() {
    }

    public class ConnectionStatusServiceBinder extends Binder {
        public ConnectionStatusService getService() {
            return ConnectionStatusService.this;
        }
    }

    public interface ServerConnectionCallbacks {
        void isConnectedToServer(boolean isConnected);
    }

    public void setServerConnectionCallbacks(ServerConnectionCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public void connectionSuccess() {
        if (mCallbacks != null) {
            // Called from the loop thread, so callbacks run off the main thread.
            mCallbacks.isConnectedToServer(true);
        }
        CONNECTION_ATTEMPTS = 0;
    }

    public void connectionFail() {
        // Failures counted 0, 1, 2: the third consecutive failure finds the counter at 2, reports
        // disconnected and resets it.
        if (CONNECTION_ATTEMPTS == MAX_CONNECTION_ATTEMPTS) {
            if (mCallbacks != null) {
                mCallbacks.isConnectedToServer(false);
            }
            CONNECTION_ATTEMPTS = 0;
        } else {
            CONNECTION_ATTEMPTS++;
        }
    }

    private Runnable timerLoop = new Runnable() {
        @Override
        public void run() {
            // Do-while, so at least one attempt is made even if unbinding happened before the
            // thread started.
            do {
                if (NetworkUtil.isNetworkAvailable(ConnectionStatusService.this)) {
                    try {
                        Location location = new Location(TAG);
                        location.setAccuracy(0);
                        location.setBearing(0);
                        location.setAltitude(0);
                        apiHelper.updateLocation(location);
                        connectionSuccess();
                    } catch (WebAPIException e) {
                        Log.w(TAG, e.preferServerMessage());
                        connectionFail();
                    } catch (Exception e) {
                        Log.w(TAG, e);
                        connectionFail();
                    }
                } else {
                    connectionFail();
                }
                try {
                    // The stop flag is checked only after this sleep, so stopping can take up to
                    // 20 seconds after unbind.
                    Thread.sleep(UPDATE_PERIOD);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (!destroyTimerLoop);
            stopSelf(); // finish android service
        }
    };
}
