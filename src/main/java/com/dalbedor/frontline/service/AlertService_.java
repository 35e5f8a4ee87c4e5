/*
 * Generated subclass of AlertService used as the actual service. It fills the bean fields in
 * onCreate before the parent's setup, and overrides each annotated method so its body runs on the
 * thread and after the delay the annotation gives. IntentBuilder_ builds intents that target this
 * subclass.
 */
package com.dalbedor.frontline.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalbedor.frontline.BackgroundSensorEventListener_;
import com.dalbedor.frontline.LocationUpdateHelper_;
import com.dalbedor.frontline.SettingsManager_;
import com.dalbedor.frontline.UserManager_;
import com.dalbedor.frontline.entities.InstructionSpeaker_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ServiceIntentBuilder;

@SuppressLint("Registered")
public final class AlertService_ extends AlertService {

    /**
     * Bound to the main looper, so the UiThread methods below run on the main thread.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    /**
     * Runs before super.onCreate so the beans are set before any service method that uses them can
     * be called.
     */
    private void init_() {
        userManager = UserManager_.getInstance_(this);
        speaker = InstructionSpeaker_.getInstance_(this);
        // Assigns the static field shared by all AlertService instances.
        sensorListener = BackgroundSensorEventListener_.getInstance_(this);
        settingsManager = SettingsManager_.getInstance_(this);
        locationUpdateHelper = LocationUpdateHelper_.getInstance_(this);
    }

    @Override
    public void onCreate() {
        init_();
        super.onCreate();
    }

    @Override
    public void setOffVibratingFlag() {
        // The delays here match the annotations: 200 ms for vibro and 600 ms for clearing the
        // flag, both counted from the call.
        handler_.postDelayed(new Runnable() {
            @Override
            public void run() {
                AlertService_.super.setOffVibratingFlag();
            }
        }, 600);
    }

    @Override
    public void beep() {
        // Posted without delay, so the beep is queued behind work already waiting on the main
        // thread.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                AlertService_.super.beep();
            }
        });
    }

    @Override
    public void vibro() {
        handler_.postDelayed(new Runnable() {
            @Override
            public void run() {
                AlertService_.super.vibro();
            }
        }, 200);
    }

    @Override
    public void reregisterSensorListener() {
        // Runs the parent method on a background thread after a 500 ms delay; any throwable is
        // passed to the default uncaught-exception handler rather than lost.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 500, "") {
            @Override
            public void execute() {
                try {
                    AlertService_.super.reregisterSensorListener();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler()
                            .uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class IntentBuilder_
            extends ServiceIntentBuilder<IntentBuilder_> {

        /**
         * Intents built here start AlertService_, not the parent class.
         */
        public IntentBuilder_(Context context) {
            super(context, AlertService_.class);
        }
    }
}
