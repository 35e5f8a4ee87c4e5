/*
 * Singleton wiring for LocationUpdateHelper: the first getInstance_ call injects the system
 * location service, the notify manager and the web helper over the application context.
 * sendLocationToServer returns at once while the upload runs as a BackgroundExecutor task.
 */
package com.dalbedor.frontline;

import android.content.Context;
import android.location.Location;

import com.dalbedor.frontline.webapi.WebAPIHelper_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LocationUpdateHelper_
    extends LocationUpdateHelper
{

    private static LocationUpdateHelper_ instance_;
    private Context context_;

    private LocationUpdateHelper_(Context context) {
        context_ = context;
    }

    /**
     * Created on first call and bound to the application context. Later calls return the same
     * instance whatever context is passed.
     */
    public static LocationUpdateHelper_ getInstance_(Context context) {
        if (instance_ == null) {
            // As in the other singletons, the bean is built with no notifier current, and the
            // previous notifier is restored once init_ is done.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new LocationUpdateHelper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        systemLocationManager = ((android.location.LocationManager) context_.getSystemService(Context.LOCATION_SERVICE));
        context = context_;
        notifyManager = NotifyManager_.getInstance_(context_);
        apiHelper = WebAPIHelper_.getInstance_(context_);
    }

    @Override
    public void sendLocationToServer(final Location location) {
        // The location is captured as a final reference, so the task sees the same Location object
        // the caller passed.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    LocationUpdateHelper_.super.sendLocationToServer(location);
                } catch (Throwable e) {
                    // Any failure of the upload goes to the default uncaught-exception handler
                    // instead of ending silently inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
