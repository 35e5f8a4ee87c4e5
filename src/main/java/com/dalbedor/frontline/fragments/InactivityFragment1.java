/*
 * Shows a fullscreen inactivity warning with a countdown to the second level. The remaining time
 * comes from the primary user's two thresholds. A Timer ticks once per second on a background
 * thread, and each display update is posted to the UI thread. The main button reports the cancel,
 * removes the fragment, notifies the listener and stops the timer. Otherwise, reaching zero starts
 * HomeActivity for level two.
 */
package com.dalbedor.frontline.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalbedor.frontline.FrontLineApplication;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.UserManager;
import com.dalbedor.frontline.activities.HomeActivity;
import com.dalbedor.frontline.activities.HomeActivity_;
import com.dalbedor.frontline.entities.UserData;

import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.frontline_inactivity_1)
public class InactivityFragment1 extends BaseNotificationFragment {

	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_BUTTON_NAME = "button_name";

	@Bean
	UserManager userManager;

	@App
	FrontLineApplication application;

	@ViewById
	TextView timerField;

	@ViewById
	Button buttonMain;

	private Timer timer;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		//set background color
		View rootView = view.findViewById(R.id.root);
		Drawable background = rootView.getBackground();
		// SRC_ATOP tints only the drawn pixels of the existing background with the fixed color.
		background.setColorFilter(new PorterDuffColorFilter(0xffeb9707, PorterDuff.Mode.SRC_ATOP));
	}

	@AfterViews
	void viewLoaded() {

		UserData user = userManager.getPrimaryUser();

		if (user != null) {
			// Seconds between the two levels, for example 600 - 300 = 300, shown as 05:00. With no
			// primary user, no countdown starts.
			int seconds = user.getInactivityL2Sec() - user.getInactivityL1Sec();
			updateUI(seconds);
			startTimer(seconds);
		}
	}
	
	@Click(R.id.buttonMain)
	void onMainButtonClick() {
		application.sendStatusToServer(getActivity(), "cancel-inactivity", null);
		
		getActivity().getSupportFragmentManager().beginTransaction()
				.remove(this)
				.commit();

		if (clickListener != null) {
			clickListener.onClick(buttonMain);
		}
		
		stopTimer();

	}

	/**
	 * Having a click handler makes the layout take taps, so they don't reach views behind the
	 * notification.
	 */
	@Click(R.id.layout)
	protected void onBgClicked(View v) {
		// do nothing
	}

	private void startTimer(int seconds) {
		// Cancels any earlier timer so two countdowns never run at once. The first tick runs with
		// no delay.
		stopTimer();
		timer = new Timer();
		timer.scheduleAtFixedRate(new CountdownTimerTask(seconds), 0, 1000);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopTimer();
	}

	/**
	 * Synchronized because both the UI thread and the timer thread call it.
	 */
	private synchronized void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@UiThread
	protected void updateUI(int seconds) {
		// For example, 125 seconds gives 2 minutes and 5 seconds, shown as 02:05.
		int minutes = seconds / 60;
		seconds = seconds % 60;
		timerField.setText(String.format("%02d:%02d", minutes, seconds));
	}

	private class CountdownTimerTask extends TimerTask {

		private int timeLeft = 0;

		public CountdownTimerTask(int seconds) {
			super();

			timeLeft = seconds;
		}

		@Override
		public void run() {

			// Starting at 300, the immediate first tick shows 04:59. At 0 it shows 00:00 and
			// launches. A start at 0 or less skips the display and launches on the first tick.
			timeLeft--;
			if (timeLeft >= 0) {
				updateUI(timeLeft);
			}

			if (timeLeft <= 0) {
				stopTimer();

				//notify the activity
				Context context = getActivity();
				// getActivity is null once the fragment is detached, and then nothing is launched.
				if (context != null) {
					Intent newIntent = HomeActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK).get(); 
					newIntent.putExtra("inactivity_extra", HomeActivity.INACTIVITY_LEVEL_2);
					startActivity(newIntent);
				}
			}
		}
	}
}
