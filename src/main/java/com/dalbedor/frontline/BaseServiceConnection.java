package com.dalbedor.frontline;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dalbedor.frontline.activities.BaseActivity;
import com.dalbedor.frontline.entities.Alert;
import com.dalbedor.frontline.entities.AlertManager;
import com.dalbedor.frontline.service.AlertService;
import com.dalbedor.frontline.service.AlertService_;

/**
 * Common connection to the {@link AlertService}<br>
 * Starts location listening for the current alert if the service needs it
 * and keeps the bound state of {@link #parent} up to date.
 * 
 */
public class BaseServiceConnection implements ServiceConnection {
    /**
     * Parent activity for the service connection
     */
    private BaseActivity parent;

    /**
     * Creates new instance of {@link BaseServiceConnection}
     * 
     * @param parent connection activity which holds the service
     */
    public BaseServiceConnection(BaseActivity parent) {
        this.parent = parent;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {

        // We've bound to LocalService, cast the IBinder and get LocalService
        // instance
        AlertService.LocalBinder binder = (AlertService.LocalBinder) service;
        // The cast holds only for a local binder whose service is the AlertService_ subclass.
        AlertService_ mService = (AlertService_) binder.getService();

        // resume location listening for the current alert if needed
        Alert alert = AlertManager.getInstance().getAlert();
        // Location listening resumes before the parent is told, so its callback finds it already
        // running.
        if (alert != null && mService.shouldStartLocationListeningForAlert()) {
            mService.startLocationListeningForAlert(alert);
        }

        // The service and bound flag are set before the callback so the parent can use them there.
        parent.setService(mService);
        parent.setServiceBound(true);

        // notify the parent activity
        parent.onServiceConnected(mService);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {

        // This is called when the service's process is lost, not on unbind. Only the flag is
        // cleared; the service reference stays.
        parent.setServiceBound(false);
    }

}
