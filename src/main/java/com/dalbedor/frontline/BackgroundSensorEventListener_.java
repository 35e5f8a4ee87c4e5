/*
 * Provides one process-wide BackgroundSensorEventListener built with the application context, sets
 * its SettingsManager, and moves each updateShakeFragmentUI call onto the main thread.
 */
package com.dalbedor.frontline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BackgroundSensorEventListener_
    extends BackgroundSensorEventListener
{

    private static BackgroundSensorEventListener_ instance_;
    private Context context_;
    /**
     * Main-thread handler shared by callers from the sensor thread and from the timer thread.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    private BackgroundSensorEventListener_(Context context) {
        context_ = context;
    }

    public static BackgroundSensorEventListener_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new BackgroundSensorEventListener_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
        settingsManager = SettingsManager_.getInstance_(context_);
    }

    @Override
    public void updateShakeFragmentUI(final float shakeAmplitude) {
        // Posting rather than running means the fragment update and the alert start happen later
        // on the main thread, in the order the calls were posted.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                BackgroundSensorEventListener_.super.updateShakeFragmentUI(shakeAmplitude);
            }
        });
    }

}
