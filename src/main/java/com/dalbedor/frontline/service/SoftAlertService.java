/*
 * Keeps a looping MediaPlayer and a volume-changed receiver alive while started, so that a quick
 * series of volume presses raises an alert. onStartCommand starts the raw-resource loop once,
 * resets the press history and registers the receiver once. onDestroy stops and releases the
 * player and unregisters the receiver. The receiver records presses only while a user is logged
 * in; five within 2000 ms make AlertManager start the home activity unless an alert is already
 * incoming or activating.
 */
package com.dalbedor.frontline.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.dalbedor.frontline.R;
import com.dalbedor.frontline.UserManager;
import com.dalbedor.frontline.entities.AlertManager;

import java.util.ArrayList;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;

@EService
public class SoftAlertService extends Service {
	/** true  - soft;
	 	false - loud;
	 * */
	private static final boolean SOFT_ALERT = true;  
	/**
	 * An alert needs five recorded presses whose first and last are less than 2000 ms apart.
	 */
	private static final int SOFT_ALERT_PRESS_COUNT = 5;
	private static final int SOFT_ALERT_PRESS_TIME = 2000;
	private boolean isEmptyMp3Playing = false;
	/**
	 * Stops a second registration when onStartCommand runs again, and guards the unregister in
	 * onDestroy.
	 */
	private boolean isReceiverRegistred = false;
	ArrayList<Long> volumePressTimes;
	MediaPlayer playEmpyMp3toSoftAlert;
	private SoftAlertReceiver softAlertReceiver;

	@Bean
	UserManager userManager;
	
	public void startPlaySoftAlarmMusic() {
		if (!isEmptyMp3Playing) {
			isEmptyMp3Playing = true;
			playEmpyMp3toSoftAlert = MediaPlayer.create(this,R.raw.empymp3);
			playEmpyMp3toSoftAlert.start();
			playEmpyMp3toSoftAlert.setLooping(true);
		}
	}
	
	private void stopPlaySoftAlarmMusic() {
		if (isEmptyMp3Playing) {
			isEmptyMp3Playing = false;			
			playEmpyMp3toSoftAlert.stop();			
			playEmpyMp3toSoftAlert.release();
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopPlaySoftAlarmMusic();
		if (isReceiverRegistred) {
			unregisterReceiver(softAlertReceiver);
			isReceiverRegistred = false;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startPlaySoftAlarmMusic();
		// Each start command discards any earlier presses.
		volumePressTimes = new ArrayList<>();

		if (!isReceiverRegistred) {
			softAlertReceiver = new SoftAlertReceiver();
			registerReceiver(softAlertReceiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));	
			isReceiverRegistred = true;
		}
		// Not recreated by the system after being killed, unless it is started again.
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// TODO: Return the communication channel to the service.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	private class SoftAlertReceiver extends BroadcastReceiver {
		private boolean isVolumeNotChanged;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!userManager.isAnyUserLoggedIn()) {
				return;
			}
			if (SOFT_ALERT) {
				int prevVol = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 0);
				int vol = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);

				if (prevVol == vol) {
					// At a volume limit the value does not change; such broadcasts count only on
					// alternate arrivals, because this flag toggles each time.
					isVolumeNotChanged = !isVolumeNotChanged;
				} else {
					isVolumeNotChanged = false;
				}
				boolean longTimePassed = false;
				// A broadcast more than 200 ms after the last recorded press counts in any case;
				// with no recorded presses this check cannot apply.
				if (volumePressTimes.size() > 0 && System.currentTimeMillis() > volumePressTimes.get(volumePressTimes.size() - 1) + 200) {
					longTimePassed = true;
				}
				if (prevVol != vol || isVolumeNotChanged || longTimePassed) { // if volume press
					volumePressTimes.add(System.currentTimeMillis());
					if (volumePressTimes.size() > SOFT_ALERT_PRESS_COUNT) {
						// Keeps only the five newest times.
						volumePressTimes.remove(0);
					}
					// With presses at 0, 300, 600, 900 and 1200 ms the span is 1200, under 2000,
					// so the alert fires.
					if ((volumePressTimes.size() >= SOFT_ALERT_PRESS_COUNT) && ((volumePressTimes.get(SOFT_ALERT_PRESS_COUNT - 1) - volumePressTimes.get(0)) < SOFT_ALERT_PRESS_TIME)) { // alert click
						showAlert(context);
						// Cleared so another alert needs five fresh presses.
						volumePressTimes.clear();
						isVolumeNotChanged = false;
					}
				}
			}
		}

		private void showAlert(Context context) {
            // if alert is already active, do not start the home activity
		    if (!AlertManager.getInstance().hasIncomingAlert() && !AlertManager.getInstance().isActivatingAlert()) {
				// Marked as activating before the home activity starts, so a press that arrives
				// meanwhile fails the check above.
				AlertManager.getInstance().setActivatingAlert(true);
				AlertManager.getInstance().startHomeActivityOnAlarm(context);
			}
		}
	}

}
