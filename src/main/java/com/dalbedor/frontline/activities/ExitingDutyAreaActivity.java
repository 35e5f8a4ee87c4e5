/*
 * Shows how long the user has been outside their duty area, on top of the map, location listening
 * and geofence handling inherited from FootprintAreaActivity. After the views are bound, it
 * reports an exit-area status to the server once per instance. It also starts a timer that, every
 * second, posts a UI-thread redraw of the time elapsed since the activity object was created.
 * onResume redraws at once and onDestroy cancels the timer.
 */
package com.dalbedor.frontline.activities;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.location.LocationListener;
import com.dalbedor.frontline.FrontLineApplication;
import com.dalbedor.frontline.NotifyManager;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.entities.InstructionSpeaker;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.exiting_duty_area_activity)
public class ExitingDutyAreaActivity extends FootprintAreaActivity implements LocationListener {

	@App
	FrontLineApplication application;
	
	@Bean
	InstructionSpeaker speaker;
	
	@ViewById(R.id.descriptionField)
	TextView descriptionField;
	
	@ViewById(R.id.timerField)
	TextView timerField;
	
	@Bean
	NotifyManager notificationManager;

	private static final String TAG = "FootprintAreaActivity";
	
	/**
	 * Taken when the instance is built, so the elapsed time counts from creation, not from when
	 * the views appear.
	 */
	private long startTime = System.currentTimeMillis();
	
	private Timer timer;
	
	/**
	 * Guards the status report so it is sent at most once per instance.
	 */
	private boolean notificationSent = false;

	@Click(R.id.btnBack)
	@Override
	protected void btnBackOnClick(View v) {
		onBackPressed();
	}
	
	@AfterViews
	protected void sendStatusToServer() {
        if (notificationSent == false) {
            notificationSent = true;
            String eventName = "exit-area";
            application.sendStatusToServer(this, eventName, null);
        }
   }
	
	@AfterViews
	protected void startTimer() {
		if (timer == null) {
			timer = new Timer();
			// The first tick comes after a delay of 0, then one every 1000 ms; the task runs on
			// the Timer thread and only posts the redraw.
			timer.scheduleAtFixedRate(new CoutdownTimerTask(), 0, 1000);
		}
	}
	
	protected void updateView() {
	    countdownTimerDoUIThread();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		updateView();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancelling stops further ticks from posting redraws once the activity is destroyed.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	

	@Override
	public void onIntentReceived(Context context, Intent intent) {
		super.onIntentReceived(context, intent);
		
	}
	
	@UiThread
	void countdownTimerDoUIThread() {
		
		// Example: 3725 s elapsed takes the hour branch and gives 1:02:05; 125 s gives 02:05.
		// Minutes are taken mod 60 in both branches.
		int timePassedFromStart = (int)(System.currentTimeMillis() - startTime);
		
		int totalSeconds = timePassedFromStart / 1000;

		String timeStr;
		
		if (totalSeconds >= 3600) {
			timeStr = String.format(Locale.ENGLISH, "%d:%02d:%02d", totalSeconds / 3600, (totalSeconds / 60) % 60, totalSeconds % 60);
		} else {
			timeStr = String.format(Locale.ENGLISH, "%02d:%02d", (totalSeconds / 60) % 60, totalSeconds % 60);
		}
		
		timerField.setText(timeStr);
		
	}
	
	private class CoutdownTimerTask extends TimerTask {

		@Override
		public synchronized void run() {
			countdownTimerDoUIThread();
		}
	}
}
