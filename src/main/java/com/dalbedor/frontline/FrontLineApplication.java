package com.dalbedor.frontline;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.dalbedor.frontline.util.NetworkUtil;
import com.dalbedor.frontline.webapi.WebAPIException;
import com.dalbedor.frontline.webapi.WebAPIHelper;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EApplication;

/**
 * The application: starts the crash reporter (with no report sender configured) and keeps the
 * time of the user's last activity.
 */
@ReportsCrashes(formKey = "")
@EApplication
public class FrontLineApplication extends Application {

    private static final String TAG = "FrontLineApplication";

    /**
     * The error text shown when the server gave no message of its own; read from the resources
     * once the application starts.
     */
    public static String SERVER_ERROR = "The server cannot be reached.";

    private static long lastUserActivityTimestamp = System.currentTimeMillis();

    @Bean
    WebAPIHelper apiHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);
        SERVER_ERROR = getString(R.string.serverUnreachable);
    }

    public static void updateLastUserActivityTimestamp() {
        lastUserActivityTimestamp = System.currentTimeMillis();
    }

    /**
     * Milliseconds since the epoch.
     */
    public static long getLastUserActivityTimestamp() {
        return lastUserActivityTimestamp;
    }

    /**
     * Logs the event on the server; without a network, or if the server refuses it, it is only
     * logged here.
     */
    @Background
    public void sendStatusToServer(Context context, String event, String data) {
        if (NetworkUtil.isNetworkAvailable(context)) {
            try {
                apiHelper.logEvent(event, data);
            } catch (WebAPIException e) {
                Log.w(TAG, e);
            }
        }
    }
}
