/*
 * Abstract base for the app's screens that ties each activity's lifecycle to a bound
 * AlertService_, a broadcast receiver, the flashlight and dialog fragments, and supplies shared
 * navigation, login and logout routines. onResume registers the receiver, binds the service and
 * marks the activity active, and onPause undoes these and clears both active flags. The dialog
 * helpers only show while active; dismissals requested while inactive are remembered in flags and
 * replayed in onResumeFragments. Sidebar rows and button handlers launch other activities, most of
 * them bringing an existing instance forward instead of stacking a new one. onLogin and logout
 * start and stop location, inactivity, geofence, alert and notification handling through
 * singletons and injected beans.
 */
package com.dalbedor.frontline.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbedor.frontline.AlarmManagerHelper;
import com.dalbedor.frontline.BackgroundSensorEventListener;
import com.dalbedor.frontline.BaseBroadcastReceiver;
import com.dalbedor.frontline.BaseServiceConnection;
import com.dalbedor.frontline.FeedbackUploadQueue;
import com.dalbedor.frontline.FlashlightManager;
import com.dalbedor.frontline.FrontLineApplication;
import com.dalbedor.frontline.FrontlineUncaughtExceptionHandler;
import com.dalbedor.frontline.GeofenceManager;
import com.dalbedor.frontline.InactivityManager;
import com.dalbedor.frontline.LocationManager;
import com.dalbedor.frontline.MessageManager;
import com.dalbedor.frontline.NotifyManager;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.SettingsManager;
import com.dalbedor.frontline.SoundManager;
import com.dalbedor.frontline.TaskManager;
import com.dalbedor.frontline.UserManager;
import com.dalbedor.frontline.VideoRecorderManager;
import com.dalbedor.frontline.entities.Alert;
import com.dalbedor.frontline.entities.AlertManager;
import com.dalbedor.frontline.entities.Meeting;
import com.dalbedor.frontline.entities.UserData;
import com.dalbedor.frontline.fragments.ShakeProgressFragment_;
import com.dalbedor.frontline.fragments.SimpleDialogFragment;
import com.dalbedor.frontline.service.AlertService_;
import com.dalbedor.frontline.service.SoftAlertService_;
import com.dalbedor.frontline.webapi.WebAPIHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity
public abstract class BaseActivity extends FragmentActivity {
	private static final String TAG = BaseActivity.class.getSimpleName();
	public static final String LOGIN_PREFS_NAME = "login_prefs";
	public static final String LOGIN_END_SHIFT_KEY = "login_end_shift";
	public static final String LOGIN_END_SHIFT_TIME_KEY = "login_end_shift_time";
	public static final String LOGIN_CLIENTS_KEY = "login_clients";
	private static final String INDETERMINATE_PROGRESS_TAG = "indeterminate_progress_tag";
	public static final String TWO_BUTTON_DIALOG_TAG = "simple_dialog_two_buttons";
	public static final String ONE_BUTTON_DIALOG_TAG = "simple_dialog_one_button";
	public static final String SHAKE_DIALOG_TAG = "shake_progress_dialog";
	
	/**
	 * Matched in onActivityResult; any other request code is ignored there.
	 */
	public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	/**
	 * Static, so it is shared by every activity instance: only one shake dialog is flagged as
	 * shown app-wide, set in showShakeDialogFragment and cleared in dismissShakeDialogFragment.
	 */
	public static boolean isShakeFragmentCreated = false;
	/**
	 * Set from outside through setShouldDismissShakeFragment and replayed by onResumeFragments
	 * when the dismiss could not be done earlier.
	 */
	private static boolean shouldDismissShakeFragment = false;

	/**
	 * Set true as soon as bindService is called, not when the connection arrives, so mService can
	 * still be null while this is true; callers check both.
	 */
	protected boolean mBound;
	protected AlertService_ mService;
	private BroadcastReceiver receiver;
	
	/**
	 * Read through isListeningShake() and recomputed by addOrRemoveShakeListener from the alert
	 * state.
	 */
	protected static boolean isListeningShake = false;
	
	// for receiving accelerometer values in background thread
	@Bean
	protected static BackgroundSensorEventListener sensorListener;
	@Bean
	FlashlightManager flashLightManager;
	/**
	 * When a subclass sets this, onResume skips flashLightManager.init.
	 */
	protected boolean shouldTurnOffFlashlight = false;
	@Bean
	SoundManager soundManager;	
	@Bean
	FeedbackUploadQueue feedbackUploadQueue;
	@Bean
	VideoRecorderManager videoRecorderManager;
	@Bean
	TaskManager taskManager;
	protected MediaPlayer mp;
	
	@Bean
	UserManager userManager;
	@Bean
	WebAPIHelper apiHelper;
	@Bean
	MessageManager messageManager;
	@Bean
	NotifyManager notifyManager;
	@Bean
	AlarmManagerHelper alarmManagerHelper;

	@ViewById(R.id.drawer_layout)
	DrawerLayout drawerLayout;

	@ViewById(R.id.sidebar)
	ListView sidebar;

	/**
	 * True only between onResume and onPause; dialog helpers do nothing, or defer, while it is
	 * false.
	 */
	private boolean isActive = false;
	/**
	 * True only after onResumeFragments, once fragment transactions can be committed again.
	 */
	private boolean areFragmentsActive = false;
	private boolean shouldDismissIndProgressDialog = false;
	/**
	 * Read in onCreate, so a subclass must set it to false before onCreate runs to keep its window
	 * from being shown over the lock screen.
	 */
	protected boolean shouldDisableKeyguard = true;

	/**
	 * The same connection is reused for every bind in onResume and released in onDestroy.
	 */
	private ServiceConnection mConnection = new BaseServiceConnection(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Installs the crash handler once per process: the instanceof check stops each new
		// activity from wrapping the existing wrapper again, and the previous default handler is
		// passed on so it can still be chained.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		if (handler == null || !(handler instanceof FrontlineUncaughtExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new FrontlineUncaughtExceptionHandler(this, handler));
		}
		// FLAG_SHOW_WHEN_LOCKED lets this window appear on top of the lock screen.
		if (shouldDisableKeyguard)
			disableKeyguard();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Decide what to do based on the original request code
		switch (requestCode) {
		case CONNECTION_FAILURE_RESOLUTION_REQUEST:

			switch (resultCode) {
			// On RESULT_OK getInstance is called only for its effect; the returned instance is
			// unused and other results do nothing.
			case RESULT_OK:
				// Try the request again
				LocationManager.getInstance(this);
				break;
			}
		}
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // Registered and bound on every resume, mirrored by unregistering and unbinding in
        // onPause.
        registerReceiver();
        doBindService();
        
        if(!shouldTurnOffFlashlight) {
        	flashLightManager.init(this);
        }

		isActive = true;
		
		// While the crash flag in "crash_pref" is true, every activity that resumes finishes at
		// once; onPause then undoes the registration and binding done above.
		boolean crashOccured = getSharedPreferences("crash_pref", MODE_PRIVATE).getBoolean("crash_occured", false);
		if (crashOccured) {
			finish();
		}
	}
    
    @Override
	protected void onResumeFragments() {
    	super.onResumeFragments();    	

		areFragmentsActive = true;
		// Fragment transactions are replayed here rather than in onResume because the fragment
		// manager only accepts them once fragments have resumed.
		if (shouldDismissIndProgressDialog) {
			dissmissIndeterminateProgress();
		}
		if (shouldDismissShakeFragment) {
			dismissShakeDialogFragment();
		}
	}
    
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver();
		// The mBound guard keeps unbindService from running twice, since onDestroy repeats the
		// same check.
		if (mBound) {
			unbindService(mConnection);
			setServiceBound(false);
		}

		flashLightManager.pause();
		isActive = false;
		areFragmentsActive = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mBound) {
			unbindService(mConnection);
			setServiceBound(false);
		}
		mConnection = null;
	}
	
	private void doBindService() {
		// Bind to the service
		Intent intent = new Intent(this, AlertService_.class);
		// BIND_AUTO_CREATE starts the service if it is not already running; mBound is set whatever
		// bindService returns.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		setServiceBound(true);
	}
	
	//to be overridden by activity
	public void onServiceConnected(AlertService_ mService) {}
	
	private void registerReceiver() {
		// A fresh receiver is made on each resume because the previous one was unregistered in
		// onPause.
		receiver = new BaseBroadcastReceiver(this);
        // One action is given to the constructor and the rest are added; the receiver hears only
        // these actions.
        IntentFilter filter = new IntentFilter("com.dalbedor.fronline.action");
        filter.addAction("com.dalbedor.frontline.SHAKE_EVENT");
        filter.addAction("com.dalbedor.fronline.INSTRUCTION_CHANGED");
        filter.addAction("com.dalbedor.fronline.ARRIVED_AT_LOCATION");
        filter.addAction("com.dalbedor.frontline.ACTION_NEW_MESSAGE");
        filter.addAction("com.dalbedor.frontline.ACTION_TASKS_CHANEGED");
        filter.addAction("com.panidguard.frontline.GEOFENCES_LOADED");
        filter.addAction("com.dalbedor.frontline.CONTROLLER_CLOSE_ALERT");
        filter.addAction("com.dalbedor.frontline.CONTROLLER_CLOSE_TASK");
        
        registerReceiver(receiver, filter);		
	}
	
	private void unregisterReceiver() {
		if(receiver != null) {
			// Android throws IllegalArgumentException when unregistering a receiver that is not
			// registered, so any failure here is printed and ignored.
			try {
				unregisterReceiver(receiver);
			} catch(Exception e) {
				e.printStackTrace();
			}			
		}
	}
	
	//to be overridden by other activities
	public void onIntentReceived(Context context, Intent intent) {
		
	}
	
	@UiThread
	public void showOneButtonDialog(CharSequence title, CharSequence message) {
		showOneButtonDialog(title, message, null);
	}

	@UiThread
	public void showOneButtonDialog(CharSequence title, CharSequence message, View.OnClickListener listener) {
		showOneButtonDialog(title, message, listener, true);
	}

	@UiThread
	public void showOneButtonDialog(CharSequence title, CharSequence message, View.OnClickListener listener,
			boolean isCancelable) {
		// When inactive no dialog is shown, but the listener still runs at once with a null View
		// so the caller's follow-up step is not lost.
		if (isActive) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton(android.R.string.ok, new OneButtonDialogClickListener(listener));

			AlertDialog dialog = builder.create();
			// Cancelable is set on both the dialog and the fragment so that back presses and
			// outside taps follow isCancelable in either layer.
			dialog.setCancelable(isCancelable);
			dialog.setCanceledOnTouchOutside(isCancelable);

			SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
			dialogFragment.setDialog(dialog);
			dialogFragment.setCancelable(isCancelable);
			dialogFragment.show(getSupportFragmentManager(), ONE_BUTTON_DIALOG_TAG);
		} else {
			if (listener != null) {
				listener.onClick(null);
			}
		}
	}

	public void showOneButtonDialog(int title, int message) {
		showOneButtonDialog(getString(title), getString(message));
	}

	/**
	 * Defaults to a cancelable dialog.
	 */
	public void showTwoButtonDialog(int title, int message, int positiveButton, int negativeButton,
			DialogInterface.OnClickListener clickListener) {
		showTwoButtonDialog(title, message, positiveButton, negativeButton, clickListener, true);
	}

	@UiThread
	public void showTwoButtonDialog(int title, int message, int positiveButton, int negativeButton,
			DialogInterface.OnClickListener clickListener, boolean isCancelable) {
		Resources resources = getResources();
		showTwoButtonDialog(resources.getString(title), resources.getString(message), positiveButton, negativeButton,
				clickListener, isCancelable);
	}

	@UiThread
	public void showTwoButtonDialog(String title, String message, int positiveButton, int negativeButton,
			DialogInterface.OnClickListener clickListener, boolean isCancelable) {
		// Unlike the one-button dialog, an inactive activity drops this dialog and the click
		// listener never runs.
		if (isActive) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(message);
			// Both buttons share one listener, which tells them apart by the which argument
			// (BUTTON_POSITIVE or BUTTON_NEGATIVE), as CloseAlertDialogListener does.
			builder.setPositiveButton(positiveButton, clickListener);
			builder.setNegativeButton(negativeButton, clickListener);

			AlertDialog dialog = builder.create();
			dialog.setCancelable(isCancelable);
			dialog.setCanceledOnTouchOutside(isCancelable);

			SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
			dialogFragment.setDialog(dialog);
			dialogFragment.setCancelable(isCancelable);
			dialogFragment.show(getSupportFragmentManager(), TWO_BUTTON_DIALOG_TAG);
		}
	}

	@UiThread
	public void showIndeterminateProgress(CharSequence message) {
		if (isActive) {
			// A null message is shown as an empty string.
			if (message == null) {
				message = "";
			}
			final ProgressDialog progressDialog = new ProgressDialog(this);
			// Not cancelable, so only dissmissIndeterminateProgress can remove it.
			progressDialog.setCancelable(false);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(true);

			SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
			dialogFragment.setDialog(progressDialog);
			dialogFragment.setCancelable(false);
			dialogFragment.show(getSupportFragmentManager(), INDETERMINATE_PROGRESS_TAG);
		}
	}

	/**
	 * The short delay gives a show call that was posted just before this one a chance to run
	 * first.
	 */
	@UiThread(delay = 10)
	public void dissmissIndeterminateProgress() {
		if (isActive) {
			DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(
					INDETERMINATE_PROGRESS_TAG);
			if (dialogFragment != null) {
				dialogFragment.dismiss();

			} else {
				// show() commits asynchronously, so a freshly shown fragment may only become
				// findable by tag after pending transactions are executed.
				getSupportFragmentManager().executePendingTransactions();
				dialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(
						INDETERMINATE_PROGRESS_TAG);
				if (dialogFragment != null) {
					dialogFragment.dismiss();
				}
			}
			shouldDismissIndProgressDialog = false;
		} else {
			// While inactive the dismissal is deferred and onResumeFragments retries it.
			shouldDismissIndProgressDialog = true;
		}
	}

	/**
	 * Returns the new fragment, or null when one is already flagged as shown; the new fragment is
	 * also handed to the shared sensorListener.
	 */
	public synchronized Fragment showShakeDialogFragment() {
		ShakeProgressFragment_ shakeFragment = null;
		if (!isShakeFragmentCreated) {
			isShakeFragmentCreated = true;
			shakeFragment = new ShakeProgressFragment_();
			shakeFragment.show(getSupportFragmentManager(), SHAKE_DIALOG_TAG);
			sensorListener.setShakeProgressFragment(shakeFragment);
		}

		return shakeFragment;
	}

	public synchronized void dismissShakeDialogFragment() {
		DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(
				SHAKE_DIALOG_TAG);
		// The flags are cleared only when the fragment is found; otherwise a pending dismissal
		// stays set for onResumeFragments to retry.
		if (dialogFragment != null) {
			dialogFragment.dismiss();
			isShakeFragmentCreated = false;
			shouldDismissShakeFragment = false;
		}
	}

	private class OneButtonDialogClickListener implements DialogInterface.OnClickListener {
		private View.OnClickListener listener;

		public OneButtonDialogClickListener(View.OnClickListener listener) {
			this.listener = listener;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The wrapped listener gets a null View, so it must not rely on its argument.
			if (listener != null) {
				listener.onClick(null);
			}
			dialog.dismiss();
		}
	}

	@Click(R.id.btnMenu)
	public void btnMenuOnClick(View v) {
		// The drawer cannot be opened while an alarm is running.
		if (!AlertManager.getInstance().isAlarm()) {
			if (drawerLayout != null) {
				drawerLayout.openDrawer(sidebar);
			}
		}
	}

	@AfterViews
	protected void initSidebar() {
		String[] items = null;
		// Layouts without a sidebar skip this setup; the order of the items in
		// R.array.sidebar_items must match the position checks in OnSidebarClickListener.
		if (sidebar != null) {
			items = getResources().getStringArray(R.array.sidebar_items);
			SidebarAdapter adapter = new SidebarAdapter(this, R.layout.sidebar_item, items);
			sidebar.setAdapter(adapter);

			OnSidebarClickListener menuListener = new OnSidebarClickListener();

			sidebar.setOnItemClickListener(menuListener);
		}
	}

	private class OnSidebarClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// During an alarm taps do nothing, but the drawer still closes; positions past 8 only
			// close it.
			if (!AlertManager.getInstance().isAlarm()) {
				if (position == 0) {
					btnHomeOnClick(null);
				} else if (position == 1) {
					btnCustomizeOnClick(null);
				} else if (position == 2) {
					btnEvidenceOnClick(null);
				} else if (position == 3) {
					btnContactsOnClick(null);
				} else if (position == 4) {
					btnTasksOnClick(null);
				} else if (position == 5) {
					btnActivityOnClick(null);
				} else if (position == 6) {
					btnSettingsOnClick(null);
				} else if (position == 7) {
					btnMapOnClick(null);
				} else if (position == 8) {
					btnFlashlightOnClick(null);
				}
			}
			closeSidebar();
		}
	}

	/**
	 * The drawer closes half a second after the call.
	 */
	@UiThread(delay = 500)
	protected void closeSidebar() {
		if (drawerLayout != null) {
			drawerLayout.closeDrawers();
		}
	}

	private class SidebarAdapter extends ArrayAdapter<String> {

		public SidebarAdapter(Context context, int resource, String[] objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View v = super.getView(pos, convertView, parent);

			TextView tv = (TextView) v.findViewById(R.id.sidebarText);

			// Row 0 is the header, showing blank text with the menu icon; other rows clear the
			// icon and color explicitly because recycled convertViews may come from the header
			// row.
			if (pos == 0) {
				tv.setText("");
				tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.menu, 0);
				tv.setBackgroundColor(getResources().getColor(R.color.blueSidebarTop));

			} else {
				tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				tv.setBackgroundColor(getResources().getColor(android.R.color.black));
			}

			return v;
		}

	}

	public void btnEvidenceOnClick(View v) {
		// REORDER_TO_FRONT brings an existing instance forward instead of creating one, and
		// SINGLE_TOP avoids a duplicate when it is already on top.
		PictureVideoActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.start();
	}
	
	public void btnScanBarcodeOnClick(View v) {
		// Request code 1234 comes back to the current activity's onActivityResult.
		BarcodeScannerActivity_.intent(this).startForResult(1234);
	}

	public void btnCallERCOnClick(View v) {
		ERCCallActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP).start();
	}

	public void btnContactsOnClick(View v) {
		ContactsActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP).start();
	}

	public void btnCustomizeOnClick(View v) {
		CustomizeActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP).start();
	}

	public void btnTasksOnClick(View v) {
		TasksActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP).start();
	}
	
	@SuppressLint("ShowToast")
	public void btnActivityOnClick(View v) {
		// A meeting cannot be started during an alarm or a double shake; the user gets a long
		// toast instead.
		if (AlertManager.getInstance().isAlarm() || AlertManager.getInstance().isDoubleShake()) {
			Toast.makeText(this, R.string.canNotStartMeeting, Toast.LENGTH_LONG).show();
		} else {
			// With no meeting the timer screen opens to start one; otherwise the active meeting
			// screen opens, without reorder flags.
			Meeting meeting = AlertManager.getInstance().getMeeting();
			if (meeting == null) {
				MeetingTimerActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP).start();
			} else {
				MeetingActiveActivity_.intent(this).start();
			}
		}
	}

	public void btnSettingsOnClick(View v) {
		SettingsActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP).start();
	}

	public void btnHomeOnClick(View v) {		
		// Home state is invalidated before launch, and CLEAR_TOP finishes every activity stacked
		// above Home.
		HomeActivity.invalidateState();
		HomeActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).start();
	}

	public void btnAlertDetailsOnClick(View v) {
		Alert alert = AlertManager.getInstance().getAlert();
		if (alert != null) {
			// get() returns the built Intent so the alert can be attached as the "alert" extra
			// before starting.
			Intent intent = ActiveAlertActivity_.intent(this)
					.flags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP).get();
			intent.putExtra("alert", alert);
			startActivity(intent);
		}
	}

	public void btnCancelAlertOnClick(View v) {
		Alert alert = AlertManager.getInstance().getAlert();
		if (alert != null) {
			// Actions other than the three checked below keep the close-alert message.
			int msg = R.string.doYouWantToCloseAlert;
			if (alert.getAction() == Alert.ACTION_ALERT) {
				msg = R.string.doYouWantToCloseAlert;
			} else if (alert.getAction() == Alert.ACTION_TASK) {
				msg = R.string.doYouWantToCloseTask;
			} else if (alert.getAction() == Alert.ACTION_PRESENCE_REQUIRED) {
				msg = R.string.doYouWantToClosePresence;
			}
			
			showTwoButtonDialog(R.string.confirm, msg,
					R.string.yes, R.string.no, new CloseAlertDialogListener());
		}
	}

	public void btnNavigateOnClick(View v) {
		Alert alert = AlertManager.getInstance().getAlert();
		if (alert != null) {
			Intent intent = LastLocationActivity_.intent(this)
					.flags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP).get();
			intent.putExtra("alert", alert);
			startActivity(intent);
		}
	}

	public void btnMapOnClick(View v) {
		Intent intent = MapActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP).get();
		
		startActivity(intent);
	}

	public void btnFlashlightOnClick(View v) {
		FlashlightActivity_.intent(this).start();
	}

	class CloseAlertDialogListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button closes the alert; any other button just dismisses the
			// dialog.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				closeAlert();
			}

			dialog.dismiss();

		}
	}

	private void closeAlert() {
		// Rechecked because the alert may have been cleared while the confirmation dialog was
		// open.
		if (AlertManager.getInstance().getAlert() != null) {
			AlertReportActivity_.intent(this).startForResult(HomeActivity.REQ_CODE_CANCEL_ALERT);
		}
	}

	@Override
	public void onUserInteraction() {
		// Every touch or key event refreshes the app-wide last-activity timestamp.
		FrontLineApplication.updateLastUserActivityTimestamp();
	}

	public static boolean isListeningShake() {
		return isListeningShake;
	}

	public static void setListeningShake(boolean isListenShake) {
		BaseActivity.isListeningShake = isListenShake;
	}
	
	@UiThread
	public void onLogin(UserData userData) {
		// Service calls run only if the service is already connected; the LocationManager instance
		// is created before setProfile applies the user's tracking accuracy and GPS period, and
		// the soft alert service starts 100 ms later.
		InactivityManager.getInstance(this).startUpdates();
		
		if (mBound && mService != null) {			
			mService.startLocationUpdates(this);
			mService.aquireWakeLock();
		}
		
		if (userData != null) {
			if (userData.getDutyAreas() != null) {
				GeofenceManager.getInstance(this).setDutyAreas(userData.getDutyAreas());
			}
		}
		
		feedbackUploadQueue.restoreQueue();
		messageManager.reloadMessages();
		LocationManager.getInstance(this);
		if (userData != null) {
			LocationManager.setProfile(userData.getTrackingAccuracy(), userData.getGpsUpdatePeriod());
		}
		startSoftAlertService();
	};

	public void logout() {
		// Clears stored users, then stops service tracking and the wake lock if connected, along
		// with listeners, geofences, media, tasks, alert state and notifications, and finally
		// cancels the end-shift alarm and the soft alert service.
		userManager.removeAllUsers();
		
		if (mBound && mService != null) {
			mService.stopAccelerometerTracking();
			mService.stopLocationUpdates(this);
			mService.releaseWakeLock();			
		}
		
		InactivityManager.getInstance(this).stopUpdates();
		LocationManager.getInstance(this).removeAllListeners();
		GeofenceManager.getInstance(this).removeGeofences();
		
		flashLightManager.turnOff();
		videoRecorderManager.stopRecording();
		soundManager.stopSound();
		
		taskManager.clearTasks();
		AlertManager.getInstance().setMeeting(null);
		AlertManager.getInstance().setDangerZoneActive(false);
		AlertManager.getInstance().setAlert(null);
		AlertManager.getInstance().stopAlarm();
		
		notifyManager.hideDutyAreaChangedNotification(this);
		notifyManager.hideNoGpsNotification();
		notifyManager.hideEnteredZoneNotification(this);
		
		LoginActivity.setShouldClearUsernameAndPassword(true);
		
		alarmManagerHelper.cancelEndShiftAlarm(this);
		stopSoftAlertService();
	}

	/**
	 * Unlike logout, this keeps stored users, service location updates, the wake lock, location
	 * listeners, the end-shift alarm and the soft alert service, and leaves the saved login fields
	 * untouched.
	 */
	public void logoutDuress() {
		if (mBound && mService != null) {
			mService.stopAccelerometerTracking();
		}
		
		InactivityManager.getInstance(this).stopUpdates();
		GeofenceManager.getInstance(this).removeGeofences();
		
		flashLightManager.turnOff();
		videoRecorderManager.stopRecording();
		soundManager.stopSound();
		
		taskManager.clearTasks();
		AlertManager.getInstance().setMeeting(null);
		AlertManager.getInstance().setDangerZoneActive(false);
		AlertManager.getInstance().setAlert(null);
		AlertManager.getInstance().stopAlarm();
		
		notifyManager.hideDutyAreaChangedNotification(this);
		notifyManager.hideNoGpsNotification();
		notifyManager.hideEnteredZoneNotification(this);
	}

	public void setServiceBound(boolean bound) {
		this.mBound = bound;
	}

	public void setService(AlertService_ alertService) {
		this.mService = alertService;
	}

	public static void setShouldDismissShakeFragment(boolean shouldDismissShakeFragment) {
		BaseActivity.shouldDismissShakeFragment = shouldDismissShakeFragment;
	}

	public boolean isActive() {
		return isActive;
	}

	public boolean areFragmentsActive() {
		return areFragmentsActive;
	}

	private void disableKeyguard() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}
	
	/**
	 * Shake listening is on only for SHAKE_TO_ACTIVATE with no alarm and either an active danger
	 * zone or a meeting; for example, a meeting with an alarm running turns it off.
	 */
	public void addOrRemoveShakeListener(int activationMethod) {
		if (activationMethod == SettingsManager.SHAKE_TO_ACTIVATE) {
			AlertManager manager = AlertManager.getInstance();
			if (manager.isDangerZoneActivated() && !manager.isAlarm()) {
				BaseActivity.setListeningShake(true);
			} else if (manager.getMeeting() != null && !manager.isAlarm()) {
				BaseActivity.setListeningShake(true);
			} else {
				BaseActivity.setListeningShake(false);
			}
		} else {
			BaseActivity.setListeningShake(false);
		}
	}
	
	@UiThread
	protected void doDeactivateDoubleShake() {
		// Does nothing unless a double shake is active.
		if (AlertManager.getInstance().isDoubleShake()) {
			AlertManager.getInstance().stopDoubleShake();		
			
			flashLightManager.turnOff();
			soundManager.stopSound();
		} 
	}
	
	@SuppressLint("SimpleDateFormat")
	protected void saveDueDate(Date dueDate) {
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZ");
			String dateString = df.format(dueDate);
						
			SharedPreferences prefs = getSharedPreferences(LOGIN_PREFS_NAME, MODE_PRIVATE);
			prefs.edit().putString(LOGIN_END_SHIFT_KEY, dateString)
					.putLong(LOGIN_END_SHIFT_TIME_KEY, dueDate.getTime()).apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Both calls are posted after 100 ms and send the service intent built by the generated
	 * SoftAlertService_.
	 */
	@UiThread(delay = 100)
	protected void startSoftAlertService() { SoftAlertService_.intent(this).start(); }
	
	@UiThread(delay = 100)
	protected void stopSoftAlertService() { SoftAlertService_.intent(this).stop(); }
		
}
