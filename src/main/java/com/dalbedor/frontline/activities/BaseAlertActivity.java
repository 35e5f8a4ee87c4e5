/*
 * Shows an incoming alert or scheduled task with a countdown pie, a flashing header and a
 * distance-plus-address description, then records whether the user accepts or rejects it. On each
 * resume it registers as a location listener and starts a one-second Timer, whose task posts to
 * the UI thread to shrink the pie and vibrate. When time runs out it either shows a time-out
 * notice or broadcasts a deactivation, and it queues a timeout feedback. Accepting either launches
 * the scheduled task directly or first fetches alert details or a task in the background; then
 * onAlertAccepted opens the next screen and doAcceptAlert queues an accept feedback and finishes.
 * Rejecting opens a report or close-task screen for a result, and the activity finishes only on
 * RESULT_OK while time remains.
 */
package com.dalbedor.frontline.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationListener;
import com.dalbedor.frontline.FeedbackUploadQueue;
import com.dalbedor.frontline.LocationManager;
import com.dalbedor.frontline.NotifyManager;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.TaskManager;
import com.dalbedor.frontline.database.TaskData;
import com.dalbedor.frontline.entities.Alert;
import com.dalbedor.frontline.entities.AlertManager;
import com.dalbedor.frontline.entities.BaseFeedbackObject;
import com.dalbedor.frontline.entities.FeedbackObject;
import com.dalbedor.frontline.entities.ServerAlert;
import com.dalbedor.frontline.entities.Task;
import com.dalbedor.frontline.entities.TaskFeedbackObject;
import com.dalbedor.frontline.util.GeoUtils;
import com.dalbedor.frontline.util.NetworkUtil;
import com.dalbedor.frontline.util.SystemUtil;
import com.dalbedor.frontline.webapi.WebAPIException;
import com.dalbedor.frontline.webapi.WebAPIHelper;

import fm.audioboo.widget.PieProgressView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity
public abstract class BaseAlertActivity extends BaseActivity implements
		LocationListener {

	private static final String TAG = "BaseActivity";

	@Bean
	WebAPIHelper webApiHelper;

	@Bean
	NotifyManager notificationManager;

	@Bean
	FeedbackUploadQueue feedbackUploadQueue;

	@Bean
	TaskManager taskManager;

	/**
	 * Values for headerColor. startFlashingHeader maps each one to a header animation, a title and
	 * a pie colour, and any other value falls back to the red look.
	 */
	public static final int RED_COLOR = 1;
	public static final int YELLOW_COLOR = 2;
	public static final int BLUE_COLOR = 3;
	/**
	 * Both keys hold the same string, so either one names the intent extra that fills alert.
	 */
	public static final String ALERT_EXTRA = "alert";
	public static final String EXTRA_ALERT = "alert";

	/**
	 * Both reject flows use this request code, the alert report screen and the close-task screen,
	 * and onRejectAlertResult handles both.
	 */
	public static final int REQ_CODE_REJECT_ALERT = 1010;

	protected int headerColor = RED_COLOR;

	@ViewById(R.id.progressBar)
	PieProgressView progressBar;

	@ViewById
	TextView header;

	@ViewById(R.id.description)
	TextView descriptionField;

	@Extra(ALERT_EXTRA)
	Alert alert;

	/**
	 * Null whenever no countdown is running. startTimer creates it only when it is null, and
	 * destroy, reject, accept and expiry each cancel it and null it again.
	 */
	private Timer timer;
	/**
	 * Keeps the header animation from being set up a second time.
	 */
	private boolean headerAnimationRunning;
	/**
	 * True between onResume and onPause. It decides whether ticks vibrate and whether expiry shows
	 * a notice or sends a broadcast.
	 */
	private boolean active = false;
	/**
	 * True while a background fetch runs. Ticks for an alert are skipped in that time, so the pie
	 * freezes and expiry is not handled until the fetch ends.
	 */
	private boolean isRequestingAlertDetails = false;
	/**
	 * Filled by getTaskDetails and read by onAlertAccepted for ACTION_TASK. A null value there
	 * leads to the failure toast.
	 */
	private TaskData newTask;

	/**
	 * When this is true and scheduledTask is present, the countdown, description, accept and
	 * reject all work on the task and not on an alert.
	 */
	protected boolean isScheduledTask = false;

	@Extra("com.dalbedor.frontline.scheduled_task_extra")
	Task scheduledTask;
	/**
	 * Zero means no deadline yet. onResume sets it only once, so later resumes keep the first
	 * deadline.
	 */
	long scheduledTaskExpirationTime = 0;

	public static final String EXTRA_LAUNCHED_FROM_BG = "launchedFromBg";
	public static final String EXTRA_SCHEDULED_TASK = "scheduled_task";

	protected void onCreate(Bundle b) {
		super.onCreate(b);

		// if activity was launched direct from background service (popup
		// preference), do some additional setup (e;g. allow phone to be
		// unlocked by popup)
		if (getIntent().hasExtra(EXTRA_LAUNCHED_FROM_BG)) {
			setupIfLaunchedFromBg();
		}
	}

	protected void onResume() {

		super.onResume();
		active = true;

		// The deadline is 60 min × 60 s × 1000 ms = 3,600,000 ms after the first resume.
		if (isScheduledTask && scheduledTaskExpirationTime == 0) {
			long timeoutOfMinutes = 60;

			scheduledTaskExpirationTime = System.currentTimeMillis()
					+ timeoutOfMinutes * 60 * 1000;
		}
		// Runs on every resume. startTimer skips creating a timer when one already exists, so
		// repeated resumes do not double the ticks.
		updateView();

		// play alert sound
		soundManager.playAlertSound();

	}

	protected void onPause() {
		super.onPause();
		active = false;
		// The sound stops while the activity is in the background, and onResume starts it again.
		soundManager.stopSound();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling here stops the TimerTask from posting UI updates after the activity is gone.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		LocationManager.getInstance(BaseAlertActivity.this).removeListener(
				BaseAlertActivity.this);
	}

	private void setupIfLaunchedFromBg() {

		// to allow for popup from background service in screen lock area

		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// to wake phone display
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The lock is released as soon as it is taken. ACQUIRE_CAUSES_WAKEUP turns the display on,
		// and ON_AFTER_RELEASE keeps it lit for a short while after release.
		WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "FRONTLINE_HOME");
		wl.acquire();

		// immediately put back to non-wake config
		wl.release();

	}

	/**
	 * Also true when there is neither an alert nor a scheduled task, because getCountdownTime then
	 * returns 0.
	 */
	private boolean alertIsExpired() {
		return getCountdownTime() <= 0;
	}

	/**
	 * Update contents of activity UI elements based on contents of alert.
	 */
	private void updateView() {

		int timeLeft = getCountdownTime();

		// register for GPS updates to keep updating 'distance:' field
		LocationManager loc = LocationManager.getInstance(BaseAlertActivity.this);
		
		// Runs on every resume. The listener is removed on accept, reject, the scheduled-task
		// launch or destroy, not in onPause.
		loc.addListener(BaseAlertActivity.this);

		// start countdown timer
		if (timeLeft > 0) {
			// Progress and max are set to the same value, so the pie starts full. For example,
			// with 45 s left the max is 45, and after 15 ticks the progress is 30.
			progressBar.setProgress(timeLeft);
			progressBar.setMax(timeLeft);

			// create a timer (timertask runs on another thread)
			startTimer();

		} else {
			// alert from notification no longer exists
			showTimeOutNotification();
		}
		
		updateDescriptionLabel();
	}

	private void showTimeOutNotification() {
		// The notice's OK button runs NotificationAlertClickListener, which closes the activity
		// through doRejectAlert.
		notificationManager.showActivityNotification(this,
				getString(R.string.timedOut),
				getString(R.string.timedOutMessage),
				getString(android.R.string.ok),
				new NotificationAlertClickListener());
	}

	/* BUTTONS */
	@Click(R.id.btnReject)
	protected void btnRejectOnClick(View v) {
		showRejectDialog();
	}

	@Click(R.id.btnAccept)
	protected void btnAcceptOnClick(View v) {

		// A scheduled task needs no server call. ACTION_TASK fetches a task. Any other alert
		// fetches its details first.
		if (isScheduledTask && scheduledTask != null)		
			onAlertAccepted();

		else if (alert != null && alert.getAction() == Alert.ACTION_TASK)
			getTaskDetails();
		else
			getAlertDetails();

	}

	/**
	 * Runs on a background thread. Without a network it shows a dialog and fetches nothing. On
	 * success it copies the server's details into alert and then calls onAlertAccepted, which
	 * posts itself to the UI thread.
	 */
	@Background
	protected void getAlertDetails() {
		if (!NetworkUtil.isNetworkAvailable(this)) {
			this.showOneButtonDialog(getString(R.string.genericError),
					getString(R.string.noDataConnection));
			return;
		}

		try {
			isRequestingAlertDetails = true;

			// The no-network return happens before this line, outside the try, so the progress
			// indicator is only shown, and then always dismissed by the finally block, once a
			// request is actually made.
			showIndeterminateProgress(null);

			ServerAlert details = webApiHelper
					.getAlertDetails(alert.getId());

			updateAlertFromServer(alert, details);

			isRequestingAlertDetails = false;

			onAlertAccepted();

		} catch (WebAPIException wae) {
			isRequestingAlertDetails = false;
			showOneButtonDialog(getString(R.string.genericError),
					wae.preferServerMessage());
			Log.w(TAG, wae);
		} finally {
			dissmissIndeterminateProgress();
		}
	}

	/**
	 * Same shape as getAlertDetails, except the fetched task is kept in newTask, and any other
	 * exception is also caught and shown with its message.
	 */
	@Background
	protected void getTaskDetails() {
		if (!NetworkUtil.isNetworkAvailable(this)) {
			this.showOneButtonDialog(getString(R.string.genericError),
					getString(R.string.noDataConnection));
			return;
		}

		try {
			isRequestingAlertDetails = true;

			showIndeterminateProgress(null);

			Log.e(TAG,
					"requestimg details for alert: " + alert.getPushTaskId());

			// If the server returns null, onAlertAccepted shows the failed-task toast and does not
			// launch a task screen.
			newTask = webApiHelper
					.getTask(alert.getPushTaskId());

			isRequestingAlertDetails = false;

			onAlertAccepted();

		} catch (WebAPIException wae) {
			isRequestingAlertDetails = false;
			showOneButtonDialog(getString(R.string.genericError),
					wae.preferServerMessage());
			Log.w(TAG, wae);
		} catch (Exception ie) {
			isRequestingAlertDetails = false;
			showOneButtonDialog(getString(R.string.genericError),
					ie.getMessage());
			Log.w(TAG, ie);
		} finally {
			dissmissIndeterminateProgress();
		}
	}

	/**
	 * When details is null the alert stays as it was. Otherwise only the address, the full
	 * description and the phone are overwritten.
	 */
	private void updateAlertFromServer(Alert alert, ServerAlert details) {
		if (details != null) {

			alert.setAddress(details.address);

			alert.setFullDescription(details.contents);

			alert.setPhone(details.phoneNumber);

		}

	}

	/**
	 * Runs on the UI thread so the background fetchers can call it. It publishes the alert to
	 * AlertManager, opens the screen that fits a scheduled task or the alert's action, and ends
	 * with doAcceptAlert whenever there is an alert.
	 */
	@UiThread
	protected void onAlertAccepted() {

		if (alert != null)
			AlertManager.getInstance().setAlert(alert);

		if (isScheduledTask && scheduledTask != null) {
			// create new scheduled task activity and pass task
			Intent taskActivityLaunchIntent = TaskActivity_.intent(this).get();
			taskActivityLaunchIntent.putExtra("task",
					scheduledTask);
			startActivity(taskActivityLaunchIntent);
			LocationManager.getInstance(BaseAlertActivity.this).removeListener(
					BaseAlertActivity.this);
			this.finish();
			
		} else if (alert != null && alert.getAction() == Alert.ACTION_ALERT) {

			// CLEAR_TOP together with SINGLE_TOP brings an existing home activity to the front
			// instead of stacking a new one on top.
			HomeActivity.invalidateState();

			// launch home activity and show new alert
			HomeActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP)
					.start();

		} else if (alert != null && alert.getAction() == Alert.ACTION_TASK) {

			if (newTask != null) {
				// add to task list
				taskManager.addTask(newTask);

				// launch new TaskActivity:
				Task newTaskLoaded = taskManager.getTaskById(newTask
						.getTaskId());

				// create new task activity and pass task
				Intent taskActivityLaunchIntent = TaskActivity_.intent(this)
						.get();
				taskActivityLaunchIntent.putExtra("task",
						newTaskLoaded);
				startActivity(taskActivityLaunchIntent);

			} else {
				Toast.makeText(this,
						R.string.failedGetTaskDetails,
						Toast.LENGTH_LONG).show();
				this.finish();
			}

			HomeActivity.invalidateState();

			if (mBound) {
				if (mService != null)
					mService.stopLocationListeningForAlert();
			}

			// Clears the current alert once a task has been handled. The ACTION_ALERT branch
			// leaves it set so the home screen can show it.
			AlertManager.getInstance().setAlert(null);

		} else if (alert != null && alert.getAction() == Alert.ACTION_PRESENCE_REQUIRED) {
			// info message: only refresh the home state
			HomeActivity.invalidateState();

		}

		// Runs for every non-null alert, including actions not matched above. A scheduled task
		// without an alert only gets the TaskActivity launch.
		if (alert != null)
			doAcceptAlert();
	}

	private void startTimer() {

		if (timer == null) {

			// update progress every second (tick)
			timer = new Timer();
			// The first tick runs at once with 0 ms delay, and then one runs every 1000 ms.
			timer.scheduleAtFixedRate(new CoutdownTimerTask(), 0, 1 * 1000);

		}
	}

	/**
	 * Runs on the Timer's own thread and only posts countdownTimerDoUIThread, because views may be
	 * touched only on the UI thread.
	 */
	private class CoutdownTimerTask extends TimerTask {

		@Override
		public synchronized void run() {

			countdownTimerDoUIThread();
		}
	}

	@Override
	public void onBackPressed() {
		// Back does not close the alert. It asks for confirmation to reject.
		showRejectDialog();
	}

	/**
	 * Runs after the views are injected, and the flag stops it from running twice. The cast below
	 * requires each chosen header background to be an AnimationDrawable.
	 */
	@AfterViews
	protected void startFlashingHeader() {

		// Add flashing background to header.
		if (!headerAnimationRunning) {

			headerAnimationRunning = true;
			if (headerColor == RED_COLOR) {
				header.setBackgroundResource(R.drawable.header_animation);
				header.setText(R.string.alert);
				progressBar.setPieColorResource(R.color.redAlert);
			} else if (headerColor == YELLOW_COLOR) {
				header.setBackgroundResource(R.drawable.header_yellow_animation);
				header.setText(R.string.task);
				progressBar.setPieColorResource(R.color.taskYellowNormal);
			} else if (headerColor == BLUE_COLOR) {
				header.setBackgroundResource(R.drawable.header_blue_animation);
				header.setText(R.string.presenceRequired);
				header.setTextSize(30);
				progressBar.setPieColorResource(R.color.presenceBlueNormal);
			} else {
				header.setBackgroundResource(R.drawable.header_animation);
				header.setText(R.string.alert);
				progressBar.setPieColorResource(R.color.redAlert);
			}
			AnimationDrawable animation = (AnimationDrawable) header
					.getBackground();

			animation.selectDrawable(1);
			animation.start();

		}

	}

	private void showRejectDialog() {
		// Only the positive button starts a reject flow in SimpleAlertListener. Any other button
		// just dismisses the dialog.
		showTwoButtonDialog(R.string.rejectAlertTitle,
				R.string.rejectAlertMessage, R.string.yes, R.string.no,
				new SimpleAlertListener());
	}
	
    /**
     * Rejects only when the report screen returned RESULT_OK and the countdown is still running. A
     * result that arrives after expiry is ignored.
     */
    @OnActivityResult(BaseAlertActivity.REQ_CODE_REJECT_ALERT)
    protected void onRejectAlertResult(int resultCode, Intent data){
    	
    	// if was successfully pin cancelled alert
    	if(resultCode == RESULT_OK && !alertIsExpired()){
    		doRejectAlert();
    	}
    }
    
    /**
     * Stops the countdown and the location updates, then finishes. It queues no feedback itself.
     */
    private void doRejectAlert(){
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		// stop location listener
		LocationManager.getInstance(BaseAlertActivity.this).removeListener(
				BaseAlertActivity.this);

		if (alert != null)
			AlertManager.getInstance().setHasIncomingAlert(false);
		finish();

    }

	/**
	 * Needs a non-null alert because it reads alert.getId(). The task-style or alert-style
	 * feedback is chosen by the concrete class.
	 */
	private void doAcceptAlert() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		// Epoch milliseconds written as a plain decimal string. The English locale keeps the
		// digits ASCII.
		String now = String.format(Locale.ENGLISH, "%d",
				System.currentTimeMillis());

		BaseFeedbackObject fo = null;
		if (this instanceof IncomingTaskActivity_) {
			// this is a task
			fo = new TaskFeedbackObject(alert.getId(),
					"accept", null, null, 0, now);
		} else {
			// with regular alert, no pushTaskId
			fo = new FeedbackObject(alert.getId(),
					"accept", null, null, 0, now);
		}

		// add to queue
		feedbackUploadQueue.addToQueue(fo, null);

		// stop location listener
		LocationManager.getInstance(BaseAlertActivity.this).removeListener(
				BaseAlertActivity.this);

		AlertManager.getInstance().setHasIncomingAlert(false);
		finish();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Each new location fix recomputes the distance text.
		updateDescriptionLabel();
	}

	/**
	 * An alert takes priority over a scheduled task. A null text leaves the label unchanged.
	 */
	private void updateDescriptionLabel() {
		
		if (alert != null) {

			String labelText = getDescriptionText(alert.getLocation(),
					alert.getAddress());

			if (labelText != null)
				descriptionField.setText(labelText);
		} else if (isScheduledTask && scheduledTask!=null) {
			
			String labelText = scheduledTask.getName();
			if (labelText != null)
				descriptionField.setText(labelText);
			
		}
	}

	/**
	 * Falls back to the address alone when our own location is unknown or the alert has no
	 * location.
	 */
	private String getDescriptionText(Location alertLocation, String address) {

		String newDescription = address;

		Location myLoc = LocationManager.getInstance(BaseAlertActivity.this).getMyLocation();

		if (!GeoUtils.noLocationAvailable(myLoc) && alertLocation != null) {

			// distanceTo gives metres, and the int cast drops the fraction, so 1234.7 m becomes
			// 1234.
			int distance = (int) myLoc.distanceTo(alertLocation);

			String distString = GeoUtils.getDistanceString(this, distance);

			// The result is "<distance label> <distance>", then a newline, then the address.
			newDescription = String.format("%s %s\n%s",
					getString(R.string.distanceMessage), distString, address);
		}

		return newDescription;

	}

	// In seconds
	private int getCountdownTime() {
		// The cast to int comes before the division, and integer division then rounds toward zero.
		// For example, 90,500 ms left gives 90, and 1,500 ms past the end gives -1.
		if(alert != null)
			return (int) (alert.getEndTime() - System.currentTimeMillis()) / 1000;
		else if(isScheduledTask && scheduledTask!=null)
			return (int)(scheduledTaskExpirationTime - System.currentTimeMillis())/ 1000;
		else
			return 0;
	}

	/**
	 * Posted by each tick. Alerts are ignored while a details fetch runs.
	 */
	@UiThread
	void countdownTimerDoUIThread() {
		if ((alert != null && !isRequestingAlertDetails) || (isScheduledTask && scheduledTask != null)) {
			// While time remains, the pie is updated and the phone vibrates 500 ms each second,
			// but only in the foreground.
			int timeLeft = getCountdownTime();

			if (timeLeft > 0) {
				// update bar
				progressBar.setProgress(timeLeft);
				progressBar.invalidate();

				// vibrate if activity is in foreground
				if (active)
					SystemUtil.vibrate(this, 500);

			} else {
				progressBar.setProgress(0);
				progressBar.invalidate();

				// Cancelling the timer makes the expiry branch run only once.
				if (timer != null) {
					timer.cancel();
					timer = null;
				}

				// Only alerts get the notice or broadcast and the timeout feedback. An expired
				// scheduled task just stops counting.
				if (alert != null) {
					// show notification if activity is in foreground
					if (active) {
						showTimeOutNotification();
					} else {
						// deactivate alerts
						Intent intent = new Intent(
								"com.dalbedor.fronline.action");
						intent.putExtra(
								"extraAction",
								"deactivateExpiredAlert");
						sendBroadcast(intent);
					}

					String now = String.format(Locale.ENGLISH, "%d",
							System.currentTimeMillis());

					FeedbackObject fo = new FeedbackObject(alert.getId(),
							"timeout", null,
							null, 0, now);

					// add to queue
					feedbackUploadQueue.addToQueue(fo,
							null);
				}
			}
		}
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * The OK button on the time-out notice closes the activity through doRejectAlert.
	 */
	private class NotificationAlertClickListener implements View.OnClickListener {

		@Override
		public void onClick(View button) {
			doRejectAlert();
		}
	}

	/**
	 * For the positive button, an alert goes to the report screen and a scheduled task goes to the
	 * close-task screen with the task id. The dialog is dismissed for any button.
	 */
	private class SimpleAlertListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				if(alert != null){
					// start alert report activity for the result:
					Intent i = AlertReportActivity_.intent(BaseAlertActivity.this).get();
					i.putExtra(ALERT_EXTRA, alert);
					startActivityForResult(i, REQ_CODE_REJECT_ALERT);

				}else if(isScheduledTask && scheduledTask != null){
					// open decline task activity for the result
                    Intent i = CloseTaskActivity_.intent(
                            BaseAlertActivity.this).get();
                    // This key is the one CloseTaskActivity reads as TASK_ID_TO_DECLINE_EXTRA.
                    i.putExtra("taskToDeclineIdExtra", scheduledTask.getId());
                    startActivityForResult(i, REQ_CODE_REJECT_ALERT);
				}
				break;
			}
			dialog.dismiss();
		}
	}
}
