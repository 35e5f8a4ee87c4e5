/*
 * Runs, while bound, the work behind an active alert: location tracking against the alert
 * position, meeting countdowns, accelerometer registration and a partial wake lock. A caller binds
 * through LocalBinder and calls the start and stop methods directly. AlertLocationListener
 * broadcasts when the user enters or leaves ALERT_RADIUS around the alert and when AlertManager
 * picks a new instruction, which is also spoken. CountdownTimerTask ticks once a second on the
 * meeting in AlertManager, broadcasting the time left and scheduling vibration and beeps. Several
 * fields are static (the timer, the location listener, the sensor manager and listener, the
 * vibrating flag), so they are shared across service instances.
 */
package com.dalbedor.frontline.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import com.dalbedor.frontline.BackgroundSensorEventListener;
import com.dalbedor.frontline.LocationManager;
import com.dalbedor.frontline.LocationUpdateHelper;
import com.dalbedor.frontline.Mandown;
import com.dalbedor.frontline.ScreenLockReceiver;
import com.dalbedor.frontline.SettingsManager;
import com.dalbedor.frontline.UserManager;
import com.dalbedor.frontline.activities.BaseActivity;
import com.dalbedor.frontline.entities.Alert;
import com.dalbedor.frontline.entities.AlertManager;
import com.dalbedor.frontline.entities.InstructionSpeaker;
import com.dalbedor.frontline.entities.Meeting;
import com.dalbedor.frontline.util.CrashLogUtil;
import com.dalbedor.frontline.util.GeoUtils;
import com.dalbedor.frontline.util.SystemUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.UiThread;

/**
 * Background service that tracks the user location during an alert, reports arrival at the alert
 * location and picks the instruction to deliver for the current location.
 * It also handles accelerometer tracking, the wake lock and meeting countdown timers.
 */
@SuppressLint("Registered")
@EService
public class AlertService extends Service {
    /**
     * Keys and values for the broadcast intents sent below; receivers match on these exact
     * strings.
     */
    public static final String INTENT_ACTION = "com.dalbedor.fronline.action";
    public static final String EXTRA_ACTION = "extraAction";
    public static final String EXTRA_TIME_LEFT = "extraTimeLeft";
    public static final String EXTRA_ARRIVED = "extraArrived";
    public static final String ACTION_MEETING_COUNTDOWN = "meetingTimerCountdown";
    public static final String ACTION_ACTIVATE_DANGER_ZONE = "activateDangerZone";
    public static final String ACTION_DEACTIVATE_DANGER_ZONE = "deactivateDangerZone";
    public static final String EXTRA_RESULT = "extraResult";
    public static final String EXTRA_ERROR = "extraError";
    public static final String RESULT_SUCCESS = "success";
    public static final String RESULT_FAILED = "failed";
    public static final String ACTION_DEACTIVATE_EXPIRED_ALERT = "deactivateExpiredAlert";
    public static final String ACTION_INSTRUCTION_CHANGED = "com.dalbedor.fronline.INSTRUCTION_CHANGED";
    public static final String ACTION_ARRIVED_AT_LOCATION = "com.dalbedor.fronline.ARRIVED_AT_LOCATION";
    @Bean
    SettingsManager settingsManager;
    /**
     * Compared with Location.distanceTo, which returns metres.
     */
    public static final int ALERT_RADIUS = 30;
    private static final String TAG = "AlertService";
    /**
     * In timer ticks: heartbeat vibration fires when the meeting's time left is a multiple of this
     * value.
     */
    private static final int heartBeatInterval = 5;
    private final IBinder mBinder = new LocalBinder();

    /**
     * Static, so one listener instance is shared; the generated subclass assigns it on each
     * onCreate.
     */
    @Bean
    protected static BackgroundSensorEventListener sensorListener;
    /**
     * One countdown at a time: starting a new one cancels the timer held here.
     */
    private static Timer timer;
    private static AlertService.AlertLocationListener alertLocationListener;
    private BroadcastReceiver screenLockReceiver;
    private static SensorManager mSensorManager;
    private static boolean isVibrating = false;
    protected static boolean isListeningShake = false;

    @Bean
    UserManager userManager;
    @Bean
    InstructionSpeaker speaker;
    @Bean
    LocationUpdateHelper locationUpdateHelper;

    private PowerManager.WakeLock wl;

    public AlertService() {
    }

    @Override
    public void onCreate() {
        // Created here so that stopLocationListeningForAlert has a listener to clear even if
        // listening was never started.
        alertLocationListener = new AlertService.AlertLocationListener();
        final IntentFilter theFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenLockReceiver = new ScreenLockReceiver(this);
        // Screen-off events go to ScreenLockReceiver for the service's lifetime; onDestroy
        // unregisters it.
        registerReceiver(screenLockReceiver, theFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system recreates the service after killing it; the intent itself is not read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            // unregisterReceiver throws if the receiver is not registered, so failures are caught
            // and only printed, letting the wake lock release still run.
            unregisterReceiver(screenLockReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        releaseWakeLock();
    }

    /**
     * @param intent
     * @return the communication channel to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void startCountdownMeeting(Meeting meeting) {
        // The start time is stamped before the timer starts; the first tick runs immediately
        // (delay 0) and then every 1000 ms.
        meeting.setTimeStarted(System.currentTimeMillis());
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new CountdownTimerTask(), 0, 1000);
    }

    public void stopCountdownMeeting(Meeting meeting) {
        // The timer is cancelled but the field keeps the cancelled object; clearing the meeting
        // also makes any running task stop itself on its next tick.
        if (timer != null) {
            timer.cancel();
        }
        AlertManager.getInstance().setMeeting(null);
    }

    public void startLocationListeningForAlert(Alert alert) {
        if (alertLocationListener == null) {
            alertLocationListener = new AlertLocationListener();
        }
        alertLocationListener.setAlert(alert);
        try {
            // A NullPointerException from the LocationManager lookup or from adding the listener
            // is logged, and the alert stays set on an unregistered listener.
            LocationManager.getInstance(null).addListener(alertLocationListener);
        } catch (NullPointerException e) {
            CrashLogUtil.logException(e);
        }
    }

    public void stopLocationListeningForAlert() {
        alertLocationListener.setAlert(null);
        LocationManager.getInstance(null).removeListener(alertLocationListener);
    }

    public void startAccelerometerTracking() {
        boolean registerListener = true;
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        }

        if (registerListener) {
            try {
                // On a device without an accelerometer this returns null, and the range lookup
                // below throws; that is caught and logged.
                Sensor accel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

                mSensorManager.registerListener(sensorListener, accel, SensorManager.SENSOR_DELAY_UI);
                // The sensor's maximum range is passed on before the shake strength is
                // recalculated.
                sensorListener.setMaxAcceleration(accel.getMaximumRange());
                sensorListener.updateShakeStrength();
            } catch (NullPointerException e) {
                e.printStackTrace();
                CrashLogUtil.logException(e);
            }
        }
    }

    public synchronized void aquireWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // Partial wake lock: the CPU keeps running while the screen is off. Each call stores a new
        // lock in wl, so a lock held from an earlier call is released first.
        releaseWakeLock();
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FRONTLINE");
        // Each lock object is acquired once here, so a single release in releaseWakeLock frees it.
        wl.setReferenceCounted(true);
        wl.acquire();
    }

    public synchronized void releaseWakeLock() {
        // Releasing a lock that is not held would throw, hence the isHeld check.
        if (this.wl != null && this.wl.isHeld()) {
            try {
                this.wl.release();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // wl is cleared even if release throws, so the next acquire always starts from a
                // fresh lock.
                this.wl = null;
            }
        }
    }

    public void stopAccelerometerTracking() {
        if (mSensorManager != null && sensorListener != null) {
            mSensorManager.unregisterListener(sensorListener);
        }
    }

    /**
     * Unregisters & registers accelerometer listener with delay of 500 ms.
     */
    @Background(delay = 500)
    public void reregisterSensorListener() {
        // Nothing happens unless tracking has set up the sensor manager and the listener exists.
        if (mSensorManager != null && sensorListener != null) {
            Sensor accel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mSensorManager.unregisterListener(sensorListener);
            mSensorManager.registerListener(sensorListener, accel, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void updateMandownSensitivity() {
        Mandown mandown = new Mandown(this);
        if (sensorListener != null) {
            // A fresh Mandown is built on each call, so the current sensitivity setting is read
            // every time.
            sensorListener.updateMovementStrength(mandown.sensetivity);
        }
    }

    @UiThread(delay = 200)
    protected void vibro() {
        // Paired with setOffVibratingFlag, the flag is true from about 200 ms to 600 ms after both
        // are called on the same tick.
        isVibrating = true;
        SystemUtil.vibrate(this, 300);
    }

    @UiThread
    protected void beep() {
        SystemUtil.beep(this);
    }

    @UiThread(delay = 600)
    protected void setOffVibratingFlag() {
        isVibrating = false;
    }

    public static boolean isVibrating() {
        return isVibrating;
    }

    /**
     * False when no user is logged in or the alert action is ACTION_TASK, true otherwise.
     */
    public boolean shouldStartLocationListeningForAlert() {
        // Returns false with no user logged in or when the current alert's action is ACTION_TASK;
        // any other action gives true.
        if (userManager != null && userManager.isAnyUserLoggedIn()) {
            Alert alert = AlertManager.getInstance().getAlert();
            if (alert.getAction() == Alert.ACTION_TASK) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    public void startLocationUpdates(BaseActivity activity) {
        locationUpdateHelper.startLocationUpdates(activity);
    }

    public void stopLocationUpdates(BaseActivity activity) {
        locationUpdateHelper.stopLocationUpdates(activity);
    }

    /**
     * Lets a client in the same process reach this service instance directly after binding.
     */
    public class LocalBinder extends Binder {
        /**
         * @return a ref to the enclosing Service instance.
         */
        public AlertService getService() {
            return AlertService.this;
        }
    }

    /**
     * Tracks whether the user is inside the alert radius and broadcasts only on changes, using
     * AlertManager's arrived flag as the state.
     */
    private class AlertLocationListener implements LocationManager.FastLocationListener {
        private Alert alert;

        public void setAlert(Alert alert) {
            this.alert = alert;
        }


        @Override
        public void onLocationChanged(Location location) {
            // The location passed in is replaced by LocationManager's own current location.
            location = LocationManager.getInstance(null).getMyLocation();
            if (alert != null && !GeoUtils.noLocationAvailable(location)) {
                // The distance is truncated before comparing: 29.9 m becomes 29 and counts as
                // arrived, while 30.0 m does not.
                if (((int) location.distanceTo(alert.getLocation())) < ALERT_RADIUS) {
                    // Broadcasts once on entering; staying inside sends nothing more.
                    if (!AlertManager.getInstance().arrivedToLocation()) {
                        AlertManager.getInstance().setArrivedToLocation(true);
                        Intent intent = new Intent(ACTION_ARRIVED_AT_LOCATION);
                        intent.putExtra(EXTRA_ARRIVED, true);
                        sendBroadcast(intent);
                    }
                } else {
                    if (AlertManager.getInstance().arrivedToLocation()) {
                        AlertManager.getInstance().setArrivedToLocation(false);
                        Intent intent = new Intent(ACTION_ARRIVED_AT_LOCATION);
                        intent.putExtra(EXTRA_ARRIVED, false);
                        sendBroadcast(intent);
                    }
                }
                // Runs on every usable location, inside or outside the radius; speech and the
                // broadcast happen only when AlertManager reports a change.
                boolean changed = AlertManager.getInstance().showSuitableInstruction(location);
                if (changed) {
                    String instruction = AlertManager.getInstance().getLastInstruction();
                    if (instruction != null) {
                        speaker.speakInstruction(instruction);
                    }
                    Intent intent = new Intent(ACTION_INSTRUCTION_CHANGED);
                    sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * One tick per second on the current meeting; it stops itself when the meeting is cleared or
     * finished.
     */
    private class CountdownTimerTask extends TimerTask {

        @Override
        public synchronized void run() {
            Meeting meeting = AlertManager.getInstance().getMeeting();
            if (meeting == null) {
                // The meeting was cleared, for example by stopCountdownMeeting, so the task ends
                // without spending time.
                cancel();
                timer = null;
                return;
            }
            // Each tick spends one unit, matching the one-second period.
            meeting.spendTime(1);

            // No countdown broadcast is sent once the time left has gone negative.
            if (meeting.getTimeLeft() >= 0) {
                Intent intent = new Intent(INTENT_ACTION);
                intent.putExtra(EXTRA_ACTION, ACTION_MEETING_COUNTDOWN);
                intent.putExtra(EXTRA_TIME_LEFT, meeting.getTimeLeft());
                sendBroadcast(intent);
            }
            // The beep-and-vibrate signal takes priority; heartbeat runs only when it does not
            // fire. The remainder keeps its sign in Java, so a time left of 10, 0 or -5 all count
            // as heartbeat ticks.
            if ((meeting.getTimeLeft() >= 0) && meeting.shouldBeepAndVibro()) {
                vibro();
                beep();
                setOffVibratingFlag();

            } else if (meeting.getTimeLeft() % heartBeatInterval == 0) {
                // heartbeat vibration
                if (settingsManager.getHeartbeat()) {
                    vibro();
                    setOffVibratingFlag();
                }
            }

            // When the meeting ends, it is cleared and the alert is marked as activating before
            // the home activity is started.
            if (meeting.isFinished()) {
                cancel();
                timer = null;
                AlertManager.getInstance().setMeeting(null);
                AlertManager.getInstance().setActivatingAlert(true);
                AlertManager.getInstance().startHomeActivityOnAlarm(AlertService.this);
            }
        }
    }
}
