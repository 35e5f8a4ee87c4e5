/*
 * Turns three-value sensor events into several signals: any motion refreshes the app's last user
 * activity time, and while shake listening is on, movement resets the active meeting's man-down
 * timer, a large reading followed by stillness finishes a man-down meeting, and strong shakes
 * drive an amplitude. An inner listener animates that amplitude on a timer thread and reports it
 * through updateShakeFragmentUI, which feeds a progress fragment and starts the home activity on
 * alarm at full amplitude. Detection state lives in fields that onSensorChanged seeds and updates,
 * and that resetShakeParameters and pauseTracking clear.
 */
package com.dalbedor.frontline;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

import com.dalbedor.frontline.activities.BaseActivity;
import com.dalbedor.frontline.entities.AlertManager;
import com.dalbedor.frontline.entities.Meeting;
import com.dalbedor.frontline.fragments.ShakeProgressFragment;
import com.dalbedor.frontline.service.AlertService;

import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

@EBean(scope = EBean.Scope.Singleton)
public class BackgroundSensorEventListener implements SensorEventListener {

    private static final String TAG = "BgSensorEventListener";

    public static final String ACTION_MOVEMENT_EVENT = "com.dalbedor.frontline.MOVEMENT_EVENT";

    public static final String ACTION_SHAKE_EVENT = "com.dalbedor.frontline.SHAKE_EVENT";
    public static final String EXTRA_SHAKE_AMPLITUDE = "shakeAmplitude";
    public static final String EXTRA_LAUNCH_HOME_ACTIVITY_FROM_BG = "launchHomeActivityFromBg";
    /**
     * Timeline after a presumed hit: changes in the first 1000 ms are ignored, a change between
     * 1000 and 6000 ms cancels it, a sample landing between 6000 and 7000 ms finishes the man-down
     * meeting, and a sample at 7000 ms or later drops it.
     */
    private static final long HIT_CHECK_START_TIME = 1000;
    private static final long HIT_CHECK_END_TIME = 6000;
    private static final long HIT_CHECK_INVALIDATE_TIME = HIT_CHECK_END_TIME + 1000;
    /**
     * Compared against the squared sample-to-sample change, so the limit is effectively 1.5
     * squared, 2.25.
     */
    private static final float HIT_CHECK_MIN_ACCELERATION = 1.5f;

	@RootContext
	protected Context context;

	private AlertShakeEventListener alertShakeEventListener;

	/**
	 * Base shake force; the per-axis limit is shake strength times CALIBRATION_COEFFITIENT times
	 * this, so a strength of 3 gives 3 × 2 × 10 = 60.
	 */
	private int minShakeForce = 10;

	/**
	 * Per-axis change from the movement reference that counts as movement; set by
	 * updateMovementStrength.
	 */
	private float minMovementForce = 10;

	/**
	 * Per-axis change from the inactivity reference that counts as user activity.
	 */
	private float inactivityThreshold = 0.95f;

	/**
	 * Absolute per-axis reading a presumed hit must exceed; setMaxAcceleration can only lower it.
	 */
	private float manDownUpperThreshold = 75;

	@Bean
	SettingsManager settingsManager;

    private long mFirstDirectionChangeTime = 0;

    /**
     * Each group of three fields is a reference reading, and an all-zero triple means unset
     * throughout onSensorChanged, which then seeds it from the next event.
     */
    private float lastX = 0;
    private float lastZ = 0;
    private float lastY = 0;

    private float lastLargeShakeX = 0;
    private float lastLargeShakeZ = 0;
    private float lastLargeShakeY = 0;

    private float lastInactivityX = 0;
    private float lastInactivityZ = 0;
    private float lastInactivityY = 0;

    private float lastShakeX = 0;
    private float lastShakeZ = 0;
    private float lastShakeY = 0;

    /**
     * Lets user activity be registered at most once per 1000 ms.
     */
    private long lastActivity = System.currentTimeMillis();

    private long lastMovement = System.currentTimeMillis();

    /**
     * True from a presumed hit until it is cancelled, fired or expired.
     */
    private boolean largeShakeDetected = false;

    private boolean isPause = false;

    private static final float CALIBRATION_COEFFITIENT = 2f;

    private long mLastDirectionChangeTime;

    private long lastLargeShakeTime = System.currentTimeMillis();

    /**
     * Start of the hit timeline that HIT_CHECK_START_TIME, HIT_CHECK_END_TIME and
     * HIT_CHECK_INVALIDATE_TIME are measured from.
     */
    private long lastPresumableHitTime = System.currentTimeMillis();

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent se) {

        // Paused tracking drops events without touching any state.
        if (isPause) {
            return;
        }

        // The first event only seeds the inactivity reference; detection starts from the next
        // event.
        if (!(lastInactivityX != 0 || lastInactivityY != 0 || lastInactivityZ != 0)) {
            if (lastInactivityX == 0 && lastInactivityY == 0 && lastInactivityZ == 0) {
                lastInactivityX = se.values[0];
                lastInactivityY = se.values[1];
                lastInactivityZ = se.values[2];
            }
        }
        else {
            long currentTimestamp = System.currentTimeMillis();

            float xi = se.values[0];
            float yi = se.values[1];
            float zi = se.values[2];

            float dxi = Math.abs(xi - lastInactivityX);
            float dyi = Math.abs(yi - lastInactivityY);
            float dzi = Math.abs(zi - lastInactivityZ);

            // The reference moves only when activity is registered, so slow drift adds up until
            // one axis differs by more than 0.95 from the last registered reading.
            if ((dxi > inactivityThreshold || dyi > inactivityThreshold || dzi > inactivityThreshold)
                    && currentTimestamp > lastActivity + 1000) {

                FrontLineApplication.updateLastUserActivityTimestamp();

                lastActivity = System.currentTimeMillis();

                lastInactivityX = xi;
                lastInactivityY = yi;
                lastInactivityZ = zi;
            }

            // Movement, hit and shake detection run only while shake listening is on and no alert
            // is being activated; otherwise the references are cleared so they are seeded again
            // when detection resumes.
            if (BaseActivity.isListeningShake() && !AlertManager.getInstance().isActivatingAlert()) {

                // All three references must be seeded before any difference is measured; the else
                // branch seeds the unset ones.
                if ((lastX != 0 || lastY != 0 || lastZ != 0)
                        && (lastShakeX != 0 || lastShakeY != 0 || lastShakeZ != 0)
                        && (lastLargeShakeX != 0 || lastLargeShakeY != 0 || lastLargeShakeZ != 0)) {

                    float dx = Math.abs(xi - lastX);
                    float dy = Math.abs(yi - lastY);
                    float dz = Math.abs(zi - lastZ);

                    // check for movement first
                    if ((dx > minMovementForce || dy > minMovementForce || dz > minMovementForce)
                            && currentTimestamp > lastMovement + 1000
                            && !AlertService.isVibrating()) {

                        // The movement reference moves only when movement is registered, so dx, dy
                        // and dz measure change since the last registered movement.
                        lastX = xi;
                        lastY = yi;
                        lastZ = zi;

                        // Registered movement resets the man-down countdown of the active meeting.
                        updateActiveMeetingTimer();

                        lastMovement = System.currentTimeMillis();
                    }

                    // trying to detect hit
                    float dt = Math.abs(0.001f * (System.currentTimeMillis() - lastLargeShakeTime));
                    // dt is the seconds since the previous sample, floored at 1 ms; only the check
                    // that it is under 0.100 (100 ms) uses it.
                    if (dt < 0.001f) { dt = 0.001f; }

                    float lsdx = Math.abs(xi - lastLargeShakeX);
                    float lsdy = Math.abs(yi - lastLargeShakeY);
                    float lsdz = Math.abs(zi - lastLargeShakeZ);

                    // Squared size of the change from the previous sample; comparing it with a
                    // squared limit avoids a square root.
                    float lsds = lsdx * lsdx + lsdy * lsdy + lsdz * lsdz; //acceleration^2

                    if (!largeShakeDetected) {
                        // A presumed hit needs one axis reading above manDownUpperThreshold (75
                        // unless lowered), a previous sample less than 100 ms ago, and an active
                        // meeting in man-down mode.
                        if ((Math.abs(xi) > manDownUpperThreshold
                                || Math.abs(yi) > manDownUpperThreshold
                                || Math.abs(zi) > manDownUpperThreshold)
                                && dt < 0.100f && AlertManager.getInstance().getMeeting() != null
                                && AlertManager.getInstance().getMeeting().isManDown()) {
                            // acceleration is large enough; will wait for user activity

                            largeShakeDetected = true;
                            lastPresumableHitTime = System.currentTimeMillis();

                            Log.d(TAG, "found acceleration ("
                                    + Math.abs(xi) + ";"
                                    + Math.abs(yi) + ";"
                                    + Math.abs(zi) + ")"
                                    + "; will wait for user activity for "
                                    + (HIT_CHECK_END_TIME / 1000) + " seconds");
                        }
                        updateLargeShakeParameters(xi, yi, zi);
                    }
                    else {
                        // Example: a hit at t, then a sample at t + 3000 ms that changes by (1, 1,
                        // 1) gives 3 > 2.25 and cancels the hit, while a change of (0.5, 0.5, 0.5)
                        // gives 0.75 and keeps waiting.
                        long msSinceLatestPresumedHit = System.currentTimeMillis() - lastPresumableHitTime;

                        if (msSinceLatestPresumedHit < HIT_CHECK_START_TIME) {
                            // wait with checking for user activity
                            // user could have jumped
                            // just updating parameters
                            updateLargeShakeParameters(xi, yi, zi);
                        }
                        else if (msSinceLatestPresumedHit < HIT_CHECK_END_TIME) {
                            // check whether user is alive

                            if (lsds > HIT_CHECK_MIN_ACCELERATION * HIT_CHECK_MIN_ACCELERATION) {
                                // it appeared it was not a hit
                                // someone pushed our phone

                                Log.d(TAG, "user is alive, it was not a hit");

                                largeShakeDetected = false;
                                updateLargeShakeParameters(xi, yi, zi);
                            }
                        }
                        else if (msSinceLatestPresumedHit < HIT_CHECK_INVALIDATE_TIME
                                && msSinceLatestPresumedHit >= HIT_CHECK_END_TIME) {

                            Log.d(TAG, "no user activity for "
                                    + (HIT_CHECK_END_TIME / 1000)
                                    + " seconds after large acceleration change; firing mandown");

                            // The flag is cleared before the meeting is finished, so the next
                            // event starts a fresh hit check.
                            largeShakeDetected = false;

                            Meeting meeting = AlertManager.getInstance().getMeeting();
                            // The meeting is finished only if it is still in man-down mode when
                            // the timeline runs out.
                            if (meeting != null && meeting.isManDown()) {
                                meeting.setFinished(true);
                            }
                        }
                        else {
                            // it expired, invalidate
                            Log.d(TAG, "Invalidating hit because it expired");
                            largeShakeDetected = false;
                            updateLargeShakeParameters(xi, yi, zi);
                        }
                    }
                    // Every event ends by setting the previous sample and its time, so lsds is the
                    // change between consecutive samples and dt is their gap.
                    lastLargeShakeX = xi;
                    lastLargeShakeY = yi;
                    lastLargeShakeZ = zi;
                    lastLargeShakeTime = System.currentTimeMillis();

                    float sdx = Math.abs(xi - lastShakeX);
                    float sdy = Math.abs(yi - lastShakeY);
                    float sdz = Math.abs(zi - lastShakeZ);

                    // The limit grows with the user's shake strength setting; a higher strength
                    // needs a stronger shake.
                    float minShake = settingsManager.getShakeStrength() * CALIBRATION_COEFFITIENT * minShakeForce;

                    // A shake counts only when shaking is the activation method and one axis
                    // differs from the shake reference by more than minShake.
                    if (settingsManager.getActivationMethod() == SettingsManager.SHAKE_TO_ACTIVATE
                            && (sdx > minShake || sdy > minShake || sdz > minShake)) {

                        // Set once per detection run; only resetShakeParameters sets it back to
                        // zero.
                        if (mFirstDirectionChangeTime == 0) {
                            mFirstDirectionChangeTime = currentTimestamp;
                            mLastDirectionChangeTime = currentTimestamp;
                        }

                        // Created on the first shake and kept, so the amplitude and its timer
                        // carry over between shakes.
                        if (alertShakeEventListener == null) {
                            alertShakeEventListener = new AlertShakeEventListener();
                        }

                        // Progress is fed with the largest change from the movement reference, not
                        // from the shake reference.
                        alertShakeEventListener.updateProgress(Math.max(Math.max(dx, dy), dz));

                        // The shake event goes out once the amplitude reaches 72, no progress
                        // fragment is set and no alert is incoming; BaseBroadcastReceiver then
                        // opens the shake dialog.
                        if (alertShakeEventListener.shakeAmplitude >= 72
                                && shakeProgressFragment == null
                                && !AlertManager.getInstance().hasIncomingAlert()) {
                            Intent intent = new Intent(ACTION_SHAKE_EVENT);
                            context.sendBroadcast(intent);
                        }

                        // The shake reference moves only when a shake counts, so each shake is
                        // measured from the previous one.
                        lastShakeX = xi;
                        lastShakeY = yi;
                        lastShakeZ = zi;

                    }
                } else {
                    if (lastX == 0 && lastY == 0 && lastZ == 0) {
                        lastX = se.values[0];
                        lastY = se.values[1];
                        lastZ = se.values[2];
                    }

                    if (lastShakeX == 0 && lastShakeY == 0 && lastShakeZ == 0) {
                        lastShakeX = se.values[0];
                        lastShakeY = se.values[1];
                        lastShakeZ = se.values[2];
                    }

                    if (lastLargeShakeX == 0 && lastLargeShakeY == 0 && lastLargeShakeZ == 0) {
                        lastLargeShakeX = se.values[0];
                        lastLargeShakeY = se.values[1];
                        lastLargeShakeZ = se.values[2];
                    }
                    // Resetting the sample time keeps the first dt from being measured against an
                    // old timestamp.
                    lastLargeShakeTime = System.currentTimeMillis();
                }
            } else {
                resetShakeParameters();
            }
        }
    }

    /**
     * Sets the direction-change values and the movement, shake and large-shake references back to
     * zero (unset); the inactivity reference, largeShakeDetected and the listener's amplitude are
     * left as they are.
     */
    public void resetShakeParameters() {
        mFirstDirectionChangeTime = 0;
        mDirectionChangeCount = 0;
        mLastDirectionChangeTime = 0;
        lastX = lastY = lastZ = 0;
        lastShakeX = lastShakeY = lastShakeZ = 0;
        lastLargeShakeX = lastLargeShakeY = lastLargeShakeZ = 0;
    }

    private void updateLargeShakeParameters(float xi, float yi, float zi) {
        lastLargeShakeX = xi;
        lastLargeShakeY = yi;
        lastLargeShakeZ = zi;
        lastLargeShakeTime = System.currentTimeMillis();
    }

	/**
	 * Acts only on a change; pausing clears the references, and after resuming they are seeded
	 * again from the next events.
	 */
	public void pauseTracking(boolean isPause) {
        if (this.isPause != isPause) {
            Log.d(TAG, "onSensorChanged::pauseTracking = " + isPause);

            if (isPause) {
                resetShakeParameters();
            }

            this.isPause = isPause;
        }
	}

	public void updateShakeStrength() {
        minShakeForce = 10;
	}

	/**
	 * Higher strength lowers the force needed: strength 5 gives 0.2, 4 gives 0.84, 3 gives 16 × 4
	 * / 25 + 0.2 = 2.76, and 0 gives 16.2.
	 */
	public void updateMovementStrength(int movementStrength) {
		minMovementForce = 16f * (5 - movementStrength) * (5 - movementStrength) / 25f + 0.2f;
	}

    public long getLastDirectionChangeTime() {
        return mLastDirectionChangeTime;
    }

    private int mDirectionChangeCount = 0;

    public int getDirectionChangeCount() {
        return mDirectionChangeCount;
    }

	private void updateActiveMeetingTimer() {
        Meeting meeting = AlertManager.getInstance().getMeeting();
		if (meeting != null) {
			meeting.resetManDownTimeLeft();
		}
	}

    /**
     * Called from the sensor thread through updateProgress and from the timer thread; the subclass
     * posts the work to the main thread.
     */
    @UiThread
	protected void updateShakeFragmentUI(float shakeAmplitude) {

		if (shakeProgressFragment != null) {
			shakeProgressFragment.setShakeProgress(shakeAmplitude);
		}

		// At 360 or more the alert starts, and setting the activating flag both blocks a second
		// start and stops detection in onSensorChanged.
		if (shakeAmplitude >= 360 && context != null
				&& !AlertManager.getInstance().hasIncomingAlert()
                && !AlertManager.getInstance().isActivatingAlert()) {

            AlertManager.getInstance().setActivatingAlert(true);
            AlertManager.getInstance().startHomeActivityOnAlarm(context);
		}

        // The fragment reference is dropped at 0 or 360, so a new one must be set through
        // setShakeProgressFragment, and until then the 72 broadcast can fire again.
        if (shakeAmplitude <= 0 || shakeAmplitude >= 360) {
			shakeProgressFragment = null;
        }
	}

	private ShakeProgressFragment shakeProgressFragment;

	public void setShakeProgressFragment(ShakeProgressFragment shakeProgressFragment) {
		this.shakeProgressFragment = shakeProgressFragment;
	}

	// listener for shake events
	// timer shall update slider in shakeProgressFragment and fire alarm when the task expires

	private class AlertShakeEventListener {

		/**
		 * Current amplitude, written by the timer task and by updateProgress under this listener's
		 * lock.
		 */
		int shakeAmplitude = 0;
		int startShakeAmplitude = 0;
		private long actionStartTime;
		private float shakeFadeTime;
        private final float SHAKE_INCREASE_TIME = 350;
        float shakeIncreaseAmplitude = 0;
        int state;
        private final float STEADY_TIME = 1500;
        private int STATE_INCREASING = 101;
        private int STATE_STEADY = 102;
        private int STATE_DECREASING = 103;

        /**
         * Exists only while the amplitude is animating; it is cancelled when the amplitude falls
         * to 0 or goes above 360.
         */
        private Timer timer;

		public synchronized void updateProgress(float delta) {

			// The gap since the previous shake is capped at 300 ms; with a shake length of 3 a
			// full gap gives 360 × 0.3 / 3 × 2 = 72.
			long deltaTime = System.currentTimeMillis() - actionStartTime;
			if (deltaTime > 300) {
				deltaTime = 300;
			}

			shakeIncreaseAmplitude = 360f * deltaTime / 1000f
					/ settingsManager.getShakeLength() * CALIBRATION_COEFFITIENT;

			if (timer == null) {
                timer = new Timer();
				// Ticks every 33 ms on the timer's own thread, starting at once.
				timer.scheduleAtFixedRate(new CountdownTimerTask(), 0, 33);
			}

			// Each shake restarts the increasing phase from the current amplitude, so quick shakes
			// add up.
			state = STATE_INCREASING;
			actionStartTime = System.currentTimeMillis();
			startShakeAmplitude = shakeAmplitude;

            updateShakeFragmentUI(shakeAmplitude);
		}

		private class CountdownTimerTask extends TimerTask {

			// run on another thread
			@Override
			public synchronized void run() {
				countdownTimerDoUIThread();
			}
		}

		/**
		 * Synchronized on the listener, like updateProgress, so a tick never sees the phase and
		 * amplitude mid-update.
		 */
		synchronized void countdownTimerDoUIThread() {
			float deltaTime = System.currentTimeMillis() - actionStartTime;

			// Fades as start × (1 − t⁶) with t the elapsed share of the fade time; a start of 100
			// with a 1000 ms fade is 98 at 500 ms and drops fast near the end.
			if (state == STATE_DECREASING) {
				if (deltaTime < shakeFadeTime) {
					float delta = deltaTime / shakeFadeTime;
					shakeAmplitude = (int) (startShakeAmplitude - startShakeAmplitude
							* delta * delta * delta * delta * delta * delta);
				} else {
					shakeAmplitude = 0;
				}

				// At zero the timer stops and 0 is reported, which also drops the fragment
				// reference.
				if (shakeAmplitude <= 0) {
					shakeAmplitude = 0;
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
					updateShakeFragmentUI(0);
				} else {
					updateShakeFragmentUI(shakeAmplitude);
				}
			} else if (state == STATE_INCREASING) {
				// delta runs from 1 down to 0 over 350 ms, so the amplitude peaks right after a
				// shake and slides back toward its starting value; a start of 0 with an increase
				// of 72 gives 36 at 175 ms.
				if (deltaTime < SHAKE_INCREASE_TIME) {
					float delta = (SHAKE_INCREASE_TIME - deltaTime)
							/ SHAKE_INCREASE_TIME;

					shakeAmplitude = (int) (startShakeAmplitude + shakeIncreaseAmplitude
							* delta);

					// Above 360 the timer stops, 360 is reported to start the alert, and the
					// amplitude resets to 0.
					if (shakeAmplitude > 360) {
						shakeAmplitude = 0;
						if (timer != null) {
							timer.cancel();
							timer = null;
						}
						updateShakeFragmentUI(360);
					} else {
						updateShakeFragmentUI(shakeAmplitude);
					}
				} else {
					// Fade time is amplitude × 5 + 500 ms, so 72 fades over 860 ms.
					state = STATE_STEADY;
					actionStartTime = System.currentTimeMillis();
					startShakeAmplitude = shakeAmplitude;
					shakeFadeTime = shakeAmplitude * 5 + 500;
					updateShakeFragmentUI(shakeAmplitude);
				}
			} else if (state == STATE_STEADY) {
				// After 1500 ms steady the fade starts, with the fade time taken from the
				// amplitude at that moment.
				if (deltaTime >= STEADY_TIME) {
					actionStartTime = System.currentTimeMillis();
					shakeFadeTime = shakeAmplitude * 5 + 500;
					state = STATE_DECREASING;
				}
			}

		}

	}

    /**
     * Lowers the threshold to 95% of the given maximum only when that is lower, so a maximum of
     * 39.2 sets 37.24, and the threshold never rises.
     */
    public void setMaxAcceleration(float maxAcceleration) {
        if (manDownUpperThreshold > maxAcceleration * 0.95f) {
            manDownUpperThreshold = maxAcceleration * 0.95f;
        }

        Log.e(TAG, "max acceleration: " + maxAcceleration);
    }
}
