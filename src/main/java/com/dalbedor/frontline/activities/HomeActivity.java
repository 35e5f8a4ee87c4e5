/*
 * Runs the home screen: it builds four shortcut buttons, drives the danger-zone and alarm cycle,
 * and handles logout. Button types come from the primary user's list and are then overridden by
 * the current alert's action, and only after that are they labelled and given icons. The
 * danger-zone button either turns the zone on through a background web call or opens
 * CancelAlertActivity for a PIN, whose result comes back by request code and can deactivate the
 * zone, log out under duress, or both. Launch intents and broadcasts go through handleNewIntent
 * and onIntentReceived, which read and change the shared AlertManager state and then refresh the
 * UI. A bound ConnectionStatusService reports server reachability to setConnectionUIState, and a
 * logout requested before the alert service binds is held in flags until onServiceConnected.
 */
package com.dalbedor.frontline.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbedor.frontline.FrontLineApplication;
import com.dalbedor.frontline.LocationManager;
import com.dalbedor.frontline.MessageManager;
import com.dalbedor.frontline.NFCManager;
import com.dalbedor.frontline.NotifyManager;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.SettingsManager;
import com.dalbedor.frontline.entities.Alert;
import com.dalbedor.frontline.entities.AlertManager;
import com.dalbedor.frontline.entities.UserData;
import com.dalbedor.frontline.fragments.MultiLoginFragment;
import com.dalbedor.frontline.fragments.MultiLoginFragment_;
import com.dalbedor.frontline.fragments.SetShiftTimeDialog;
import com.dalbedor.frontline.fragments.SetShiftTimeDialog_;
import com.dalbedor.frontline.fragments.SimpleDialogFragment;
import com.dalbedor.frontline.service.AlertService_;
import com.dalbedor.frontline.service.ConnectionStatusService;
import com.dalbedor.frontline.service.InactivityService;
import com.dalbedor.frontline.util.GeoUtils;
import com.dalbedor.frontline.util.HomeButtonType;
import com.dalbedor.frontline.util.NetworkUtil;
import com.dalbedor.frontline.util.SystemUtil;
import com.dalbedor.frontline.view.SwipeLayout;
import com.dalbedor.frontline.webapi.WebAPIException;
import com.dalbedor.frontline.webapi.WebAPIHelper;

import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.home_activity)
public class HomeActivity extends BaseActivity implements SetShiftTimeDialog.OnShiftSetListener {

	/**
	 * The presence of this extra alone sends handleNewIntent down the inactivity path, and its int
	 * value picks the level.
	 */
	public static final String INACTIVITY_EXTRA = "inactivity_extra";

	/**
	 * These are the only levels showInactivityLevel acts on; any other value, including the
	 * default 0, gives vibration and sound but no overlay.
	 */
	public static final int INACTIVITY_LEVEL_1 = 1;

	public static final int INACTIVITY_LEVEL_2 = 2;

	/**
	 * Read only on a background launch that carries no inactivity extra.
	 */
	public static final String END_SHIFT_EXTRA = "end_shift";

	private static final int REQ_CODE_CANCEL_DANGER = 1201;

	/**
	 * A RESULT_OK under this code clears the current alert and rebuilds the buttons.
	 */
	public static final int REQ_CODE_CANCEL_ALERT = 1202;

	/**
	 * Used when the PIN screen is opened while the danger zone is off, such as for a meeting
	 * alarm; either PIN then deactivates without duress.
	 */
	public static final int REQ_CODE_CANCEL_MEETING_ALARM = 1203;

	/**
	 * Its result is only logged; no state changes on return.
	 */
	private static final int REQ_CODE_CANCEL_LEVEL2_INACTIVITY = 1204;

	/**
	 * Either PIN accepted under this code logs out every user.
	 */
	private static final int REQ_CODE_LOGOUT = 1205;

	/**
	 * Used for a logout started from the multi-login panel, for one user's PINs.
	 */
	private static final int REQ_CODE_MULTI_LOGOUT = 1206;

	private static final String TAG = "HomeActivity";

	/**
	 * Lets onMultiLogoutResult find the panel again after the PIN screen returns.
	 */
	private static final String MULTILOGIN_FRAGMENT_TAG = "multilogin_fragment";

	private static final String SET_SHIFT_DIALOG_TAG = "set_shift_dialog_tag";

	/**
	 * Held in a field because SharedPreferences keeps its listeners only weakly, and because
	 * onDestroy needs the same instance to unregister it.
	 */
	private PreferencesListener preferencesListener;

	/**
	 * Static so invalidateState can set it without an instance; onResume reads it to decide
	 * whether to rebuild buttons and headers.
	 */
	private static boolean shouldRefreshButtonsState = false;

	/**
	 * Set when a logout is requested before the alert service is bound; onServiceConnected then
	 * performs the logout and finishes.
	 */
	private boolean shouldLogoutAndFinish = false;

	/**
	 * The duress counterpart of shouldLogoutAndFinish, consumed the same way in
	 * onServiceConnected.
	 */
	private boolean shouldLogoutAndFinishDuress = false;

	/**
	 * Set when logout is chosen from the end-of-shift dialog, so that answering "no" in the logout
	 * dialog opens the extend-time dialog instead of doing nothing.
	 */
	private boolean isEndOfShift = false;

	@App
	FrontLineApplication application;

	@Bean
	WebAPIHelper apiHelper;

	@Bean
	MessageManager messageManager;

	@Bean
	SettingsManager settingsManager;

	@Bean
	NFCManager nfcManager;

	@Bean
	NotifyManager notificationManager;

	@ViewById
	SwipeLayout btnDangerZone;

	@ViewById
	TextView dangerZoneText;

	@ViewById
	TextView userNameField;

	@ViewById
	TextView versionTextView;

	@ViewById(R.id.alertHeader)
	View alertHeader;

	@ViewById(R.id.onRouteHeader)
	View onRouteHeader;

	@ViewById(R.id.header)
	View header;

	@ViewById
	TextView newMessagesField;

	@ViewById(R.id.btnHome0)
	Button button0;

	@ViewById(R.id.btnHome1)
	Button button1;

	@ViewById(R.id.btnHome2)
	Button button2;

	@ViewById(R.id.btnHome3)
	Button button3;

	@ViewById(R.id.trackingField)
	ImageView trackingFieldView;

	/**
	 * Slot types are null until initButtons runs; the click handlers, setButtonImages and
	 * updateTasksBadge all read them.
	 */
	private HomeButtonType btn0Type;
	private HomeButtonType btn1Type;
	private HomeButtonType btn2Type;
	private HomeButtonType btn3Type;

	/**
	 * The layout's own background, captured the first time updateDangerButtonState runs, so the
	 * idle state can be restored after animated backgrounds have replaced it.
	 */
	private Drawable btnDangerZoneDefaultBackground;

	private SimpleDialogFragment waitFragment;

	/**
	 * Back closes the user panel when it is on the back stack; otherwise it never leaves the
	 * screen directly but asks whether to log out.
	 */
	@Override
	public void onBackPressed() {
		if (someFragmentShown()) {
			super.onBackPressed();
		} else {
			showLogoutDialog();
		}
	}

	/**
	 * True while the user panel is on the back stack; NotifyManager's overlays have no back stack entry.
	 */
	private boolean someFragmentShown() {
		return getSupportFragmentManager().getBackStackEntryCount() > 0;
	}

	/**
	 * All four slot handlers ignore taps while an alarm is ringing.
	 */
	@Click(R.id.btnHome0)
	protected void btnOnClick0() {
		if (!AlertManager.getInstance().isAlarm())
			onHomeButtonClicked(btn0Type);
	}

	@Click(R.id.btnHome1)
	protected void btnOnClick1() {
		if (!AlertManager.getInstance().isAlarm())
			onHomeButtonClicked(btn1Type);
	}

	@Click(R.id.btnHome2)
	protected void btnOnClick2() {
		if (!AlertManager.getInstance().isAlarm())
			onHomeButtonClicked(btn2Type);
	}

	@Click(R.id.btnHome3)
	protected void btnOnClick3() {
		if (!AlertManager.getInstance().isAlarm())
			onHomeButtonClicked(btn3Type);
	}

	/**
	 * Each handler receives null as its View, so none may depend on it. The three cancel types
	 * share one handler, and CUSTOMIZE does nothing.
	 */
	private void onHomeButtonClicked(HomeButtonType type) {
		switch (type) {
		case EVIDENCE:
			btnEvidenceOnClick(null);
			break;
		case CONTACTS:
			btnContactsOnClick(null);
			break;
		case ACTIVITY:
			btnActivityOnClick(null);
			break;
		case TASKS:
			btnTasksOnClick(null);
			break;
		case SETTINGS:
			btnSettingsOnClick(null);
			break;
		case ALERT_DETAILS:
			btnAlertDetailsOnClick(null);
			break;
		case CANCEL_ALERT:
		case CANCEL_TASK:
		case CANCEL_PRESENCE:
			btnCancelAlertOnClick(null);
			break;
		case NAVIGATE:
			btnNavigateOnClick(null);
			break;
		case MAP:
			btnMapOnClick(null);
			break;
		case FLASHLIGHT:
			btnFlashlightOnClick(null);
			break;
		case CUSTOMIZE:
			break;
		default:
			break;
		}
	}

	/**
	 * The branches are checked in order. With the panel open, a tap just closes it. With
	 * everything idle the zone is turned on, and an alarm always asks for a PIN, even during a
	 * meeting. An active zone without a meeting also asks for a PIN, and a pending meeting without
	 * an alarm opens the activity screen.
	 */
	@Click(R.id.btnDangerZone)
	public void btnDangerZoneOnClick(View v) {

		if (someFragmentShown()) {
			onBackPressed();
		} else {
			if (!AlertManager.getInstance().isDangerZoneActivated() && AlertManager.getInstance().getMeeting() == null
					&& !AlertManager.getInstance().isAlarm()) {
				doTurnAlertOn();
			} else if (AlertManager.getInstance().isAlarm()) {
				showPinCodeDialog();
			} else if (AlertManager.getInstance().isDangerZoneActivated()
					&& AlertManager.getInstance().getMeeting() == null) {
				showPinCodeDialog();
			} else if (AlertManager.getInstance().getMeeting() != null && !AlertManager.getInstance().isAlarm()) {
				btnActivityOnClick(null);
			}
		}
	}

	@Click(R.id.versionTextView)
	public void versionOnClick(View v) {
	}

	@Click(R.id.btnSimulateTask)
	public void btnSimulateTaskOnClick(View v) {
	}

	@Click(R.id.btnSimulatePresenceRequired)
	public void btnSimulatePresenceRequiredOnClick(View v) {
	}

	@Click(R.id.userNameField)
	protected void userNameFieldClicked(View v) {
		if (!AlertManager.getInstance().isAlarm())
			btnShowUsersOnClick(null);
	}

	/**
	 * The panel opens only while the danger zone is off. Adding it to the back stack is what makes
	 * someFragmentShown and Back treat it as open.
	 */
	@Click(R.id.btnShowUsers)
	protected void btnShowUsersOnClick(View v) {
		if (!AlertManager.getInstance().isDangerZoneActivated()) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			MultiLoginFragment_ fragment = new MultiLoginFragment_();
			transaction.replace(R.id.multiloginContainer, fragment, MULTILOGIN_FRAGMENT_TAG);
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}

	/**
	 * The messages screen is blocked while the danger zone is active.
	 */
	@Click(R.id.btnBell)
	protected void btnBellOnClick(View v) {
		if (!AlertManager.getInstance().isDangerZoneActivated()) {
			MessagesActivity_.intent(this).start();
		}
	}

	@AfterViews
	protected void viewLoaded() {
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionTextView.setText(packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.wtf(TAG, "", e);
		}

		// The screen starts in the connected look until ConnectionStatusService reports otherwise.
		setConnectionUIState(true);
	}

	/**
	 * Any failure, such as getPrimaryUser returning null and getFullname then throwing, is
	 * swallowed and leaves the field with its layout text.
	 */
	@AfterViews
	public void updateActiveUserName() {
		try {
			String name = userManager.getPrimaryUser().getFullname();
			userNameField.setText(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Types must be resolved before images are drawn. This also runs after an alert is cancelled
	 * or closed by the controller, and on resume when invalidated.
	 */
	@AfterViews
	public void initButtons() {
		obtainButtonTypes();
		setButtonImages();
	}

	@AfterViews
	protected void addDoubleClickListener() {
	}

	/**
	 * Shows one of the three headers according to the alert action; with no alert the plain header
	 * shows.
	 */
	@AfterViews
	protected void setLogoVisibility() {
		// Actions other than ACTION_ALERT, ACTION_TASK and ACTION_PRESENCE_REQUIRED leave the three
		// headers as they were.
		Alert alert = AlertManager.getInstance().getAlert();
		if (alert != null) {
			if (alert.getAction() == Alert.ACTION_ALERT) {
				alertHeader.setVisibility(View.VISIBLE);
				onRouteHeader.setVisibility(View.GONE);
				header.setVisibility(View.INVISIBLE);
			} else if (alert.getAction() == Alert.ACTION_TASK) {
				alertHeader.setVisibility(View.GONE);
				onRouteHeader.setVisibility(View.GONE);
				header.setVisibility(View.VISIBLE);
			} else if (alert.getAction() == Alert.ACTION_PRESENCE_REQUIRED) {
				alertHeader.setVisibility(View.GONE);
				onRouteHeader.setVisibility(View.VISIBLE);
				header.setVisibility(View.INVISIBLE);
			}
		} else {
			alertHeader.setVisibility(View.GONE);
			onRouteHeader.setVisibility(View.GONE);
			header.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reads the count from MessageManager and writes it into the badge as a plain number.
	 */
	public void updateMessageNumber() {
		int messageNumber = messageManager.getNumberOfMessages();
		newMessagesField.setText(String.format("%d", messageNumber));
	}

	/**
	 * Worked cases, with no EVIDENCE among the user's slots 1 to 3. With no alert, each slot takes
	 * the user's entry or its default. For ACTION_ALERT before arrival the slots become
	 * ALERT_DETAILS, NAVIGATE, EVIDENCE and CANCEL_ALERT; after arrival slot 1 keeps the user's
	 * entry. For ACTION_PRESENCE_REQUIRED before arrival slot 1 becomes NAVIGATE, slot 3 becomes
	 * CANCEL_PRESENCE and slot 0 becomes EVIDENCE.
	 */
	private void obtainButtonTypes() {
		Alert alert = AlertManager.getInstance().getAlert();
		boolean isAlert = alert != null;
		boolean arrivedAtLocation = AlertManager.getInstance().confirmedArrivalToLocation();

		UserData user = userManager.getPrimaryUser();

		if (user != null && user.getButtons() != null) {
			// A slot past the end of the user's button list takes its default.
			int count = user.getButtons().size();
			btn0Type = count > 0 ? HomeButtonType.fromString(user.getButtons().get(0), 0) : HomeButtonType.getDefaultType(0);
			btn1Type = count > 1 ? HomeButtonType.fromString(user.getButtons().get(1), 1) : HomeButtonType.getDefaultType(1);
			btn2Type = count > 2 ? HomeButtonType.fromString(user.getButtons().get(2), 2) : HomeButtonType.getDefaultType(2);
			btn3Type = count > 3 ? HomeButtonType.fromString(user.getButtons().get(3), 3) : HomeButtonType.getDefaultType(3);
		} else {
			btn0Type = HomeButtonType.getDefaultType(0);
			btn1Type = HomeButtonType.getDefaultType(1);
			btn2Type = HomeButtonType.getDefaultType(2);
			btn3Type = HomeButtonType.getDefaultType(3);
		}

		// ACTION_ALERT enters whether or not arrival is confirmed; the other actions enter only
		// before arrival.
		if (isAlert && (!arrivedAtLocation || alert.getAction() == Alert.ACTION_ALERT)) {
			if (alert.getAction() == Alert.ACTION_ALERT) {
				btn0Type = HomeButtonType.ALERT_DETAILS;
			} else if (alert.getAction() == Alert.ACTION_TASK) {

			} else if (alert.getAction() == Alert.ACTION_PRESENCE_REQUIRED) {
				btn1Type = HomeButtonType.NAVIGATE;
			}
		}

		// The alert's NAVIGATE shortcut is shown only until arrival at the location is confirmed.
		if (isAlert && alert.getAction() == Alert.ACTION_ALERT && !arrivedAtLocation)
			btn1Type = HomeButtonType.NAVIGATE;

		// These overrides apply whether or not arrival is confirmed.
		if (isAlert) {
			if (alert.getAction() == Alert.ACTION_ALERT) {
				btn2Type = HomeButtonType.EVIDENCE;
				btn3Type = HomeButtonType.CANCEL_ALERT;
			} else if (alert.getAction() == Alert.ACTION_TASK) {
				// no buttons are changed. initial ones should be used
			} else if (alert.getAction() == Alert.ACTION_PRESENCE_REQUIRED) {
				btn3Type = HomeButtonType.CANCEL_PRESENCE;
			}

		}

		// This last override runs after all others: whenever an alert exists and none of buttons 1
		// to 3 is EVIDENCE, button 0 becomes EVIDENCE and replaces whatever was placed there,
		// ALERT_DETAILS included. With ACTION_ALERT, button 2 is already EVIDENCE, so button 0 keeps
		// ALERT_DETAILS.
		if (isAlert && btn1Type != HomeButtonType.EVIDENCE && btn2Type != HomeButtonType.EVIDENCE
				&& btn3Type != HomeButtonType.EVIDENCE)
			btn0Type = HomeButtonType.EVIDENCE;
	}

	/**
	 * The ALERT_DETAILS branch in slots 0 and 1 reads the current alert, so it must not be null
	 * there; obtainButtonTypes assigns that type only when an alert exists. Slots 2 and 3 always
	 * use resource icons. Slots 1 and 2 turn blue for NAVIGATE and yellow otherwise, while slots 0
	 * and 3 keep their layout backgrounds.
	 */
	private void setButtonImages() {

		button0.setText(getButtonTitle(btn0Type));
		if (btn0Type != HomeButtonType.ALERT_DETAILS) {
			button0.setCompoundDrawablesWithIntrinsicBounds(0, getButtonIcon(btn0Type), 0, 0);
		} else {
			Alert alert = AlertManager.getInstance().getAlert();
			// The photo is scaled first so that the drawable fetched next is ready.
			alert.obtainScaledPhoto(85, getResources());
			button0.setCompoundDrawablesWithIntrinsicBounds(null, alert.getScaledDrawableForHomeScreen(), null, null);
		}

		button1.setText(getButtonTitle(btn1Type));
		if (btn1Type != HomeButtonType.ALERT_DETAILS) {
			button1.setCompoundDrawablesWithIntrinsicBounds(0, getButtonIcon(btn1Type), 0, 0);
		} else {
			Alert alert = AlertManager.getInstance().getAlert();
			alert.obtainScaledPhoto(85, getResources());
			button1.setCompoundDrawablesWithIntrinsicBounds(null, alert.getScaledDrawableForHomeScreen(), null, null);
		}

		if (btn1Type == HomeButtonType.NAVIGATE) {
			button1.setBackgroundResource(R.drawable.home_btn_background_blue_selector);
		} else {
			button1.setBackgroundResource(R.drawable.home_btn_background_yellow_selector);
		}

		button2.setText(getButtonTitle(btn2Type));
		button2.setCompoundDrawablesWithIntrinsicBounds(0, getButtonIcon(btn2Type), 0, 0);
		if (btn2Type == HomeButtonType.NAVIGATE) {
			button2.setBackgroundResource(R.drawable.home_btn_background_blue_selector);
		} else {
			button2.setBackgroundResource(R.drawable.home_btn_background_yellow_selector);
		}

		button3.setText(getButtonTitle(btn3Type));
		button3.setCompoundDrawablesWithIntrinsicBounds(0, getButtonIcon(btn3Type), 0, 0);
	}

	/**
	 * Maps a slot type to its label string; any unmapped type falls back to the platform's
	 * "untitled" string.
	 */
	private int getButtonTitle(HomeButtonType value) {
		int res;

		switch (value) {
		case EVIDENCE:
			res = R.string.btnEvidence;
			break;
		case CONTACTS:
			res = R.string.btnCallERC;
			break;
		case ACTIVITY:
			res = R.string.btnActivity;
			break;
		case CUSTOMIZE:
			res = R.string.btnCustomize;
			break;
		case TASKS:
			res = R.string.btnTasks;
			break;
		case SETTINGS:
			res = R.string.btnSettings;
			break;
		case ALERT_DETAILS:
			res = R.string.btnAlertDetails;
			break;
		case CANCEL_ALERT:
			res = R.string.btnCancelAlert;
			break;
		case CANCEL_TASK:
			res = R.string.btnCancelTask;
			break;
		case CANCEL_PRESENCE:
			res = R.string.btnCloseRoute;
			break;
		case NAVIGATE:
			res = R.string.btnNavigate;
			break;
		case MAP:
			res = R.string.btnMap;
			break;
		case FLASHLIGHT:
			res = R.string.btnFlashlight;
			break;
		default:
			res = android.R.string.untitled;
			break;
		}

		return res;
	}

	/**
	 * The home_activity default covers ACTIVITY, CUSTOMIZE and any unmapped type.
	 */
	private int getButtonIcon(HomeButtonType value) {
		int res = R.drawable.home_activity;

		switch (value) {
		case EVIDENCE:
			res = R.drawable.home_evidence;
			break;
		case CONTACTS:
			res = R.drawable.home_phone;
			break;
		case TASKS:
			res = R.drawable.home_tasks;
			break;
		case SETTINGS:
			res = R.drawable.home_settings;
			break;
		case ALERT_DETAILS:
			res = R.drawable.home_cross;
			break;
		case CANCEL_ALERT:
		case CANCEL_TASK:
		case CANCEL_PRESENCE:
			res = R.drawable.home_cross;
			break;
		case NAVIGATE:
			res = R.drawable.home_navigate;
			break;
		case MAP:
			res = R.drawable.home_map;
			break;
		case FLASHLIGHT:
			res = R.drawable.flashlight_on;
			break;
		default:
			break;
		}

		return res;
	}

	/**
	 * Priority order: a zone active without an alarm and a ringing alarm both get the slow header
	 * animation, a pending meeting gets the orange animation plus a countdown label, and anything
	 * else gets the cached default background back.
	 */
	public void updateDangerButtonState() {
		AlertManager manager = AlertManager.getInstance();

		if (btnDangerZoneDefaultBackground == null) {
			btnDangerZoneDefaultBackground = btnDangerZone.getBackground();
		}

		// The meeting branch below replaces this label with the time left.
		dangerZoneText.setText(R.string.dangerZone);

		if (manager.isDangerZoneActivated() && !manager.isAlarm()) {
			if (settingsManager.getActivationMethod() == SettingsManager.SHAKE_TO_ACTIVATE) {
			} else if (settingsManager.getActivationMethod() == SettingsManager.DOUBLE_TAP_TO_ACTIVATE) {
			}
			// Each call inflates a fresh AnimationDrawable, which does not run by itself, so
			// start() is needed after it is set.
			AnimationDrawable bg = (AnimationDrawable) getResources().getDrawable(R.drawable.header_animation_slow);
			setBackgroundForView(btnDangerZone, bg);
			bg.start();
		} else if (manager.isAlarm()) {
			AnimationDrawable bg = (AnimationDrawable) getResources().getDrawable(R.drawable.header_animation_slow);
			setBackgroundForView(btnDangerZone, bg);
			bg.start();
		} else if (manager.getMeeting() != null) {
			int timeLeft = manager.getMeeting().getTimeLeft();
			updateMeetingTimeLeft(timeLeft);

			AnimationDrawable bg = (AnimationDrawable) getResources().getDrawable(R.drawable.header_orange_animation);
			setBackgroundForView(btnDangerZone, bg);
			bg.start();
		} else {
			setBackgroundForView(btnDangerZone, btnDangerZoneDefaultBackground);
		}

	}

	/**
	 * The bindService result is stored so that onDestroy unbinds only if the bind succeeded. The
	 * launching intent is handled here, and later intents arrive through onNewIntent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferencesListener = new PreferencesListener();
		getSharedPreferences("custom_home_prefs", Context.MODE_PRIVATE)
				.registerOnSharedPreferenceChangeListener(preferencesListener);

		handleNewIntent(getIntent());
		Intent intent = new Intent(this, ConnectionStatusService.class);
		isServerStatusServiceConnectionBounded = bindService(intent, serverStatusServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * The danger button is refreshed before the new intent is acted on.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		updateDangerButtonState();
		handleNewIntent(intent);
	}

	/**
	 * The inactivity extra takes precedence. Together with the background flag it also vibrates
	 * and dismisses the shake dialog, but it never activates the alert. The background flag alone
	 * wakes the screen, then either shows the end-of-shift dialog, triggers double-shake during an
	 * alarm, or activates the alert. An intent with neither extra does nothing.
	 */
	private void handleNewIntent(Intent intent) {
		if (intent.hasExtra(INACTIVITY_EXTRA)) {
			hanldeInactivity(intent);
			if (intent.hasExtra("launchHomeActivityFromBg")) {
				SystemUtil.vibrate(this, 500);
				dismissShakeDialogFragment();
			}
		} else if (intent.hasExtra("launchHomeActivityFromBg")) {
			SystemUtil.vibrate(this, 500);
			setupIfLaunchedFromBg();
			dismissShakeDialogFragment();

			if (intent.hasExtra(END_SHIFT_EXTRA))
				showEndShiftDialog();
			else if (AlertManager.getInstance().isDoubleShake() && AlertManager.getInstance().isAlarm())
				doActivateDoubleShake();
			else
				doActivateAlert();
		}
	}

	@SuppressWarnings("deprecation")
	private void setupIfLaunchedFromBg() {
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
		PowerManager.WakeLock fullWakeLock = power.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "FRONTLINE_HOME");
		fullWakeLock.acquire();

		fullWakeLock.release();
	}

	@SuppressWarnings("deprecation")
	private void hanldeInactivity(Intent intent) {
		if (intent.hasExtra(INACTIVITY_EXTRA)) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

			PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
			PowerManager.WakeLock fullWakeLock = power.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "FRONTLINE_HOME");
			fullWakeLock.acquire();

			fullWakeLock.release();

			int level = intent.getIntExtra(INACTIVITY_EXTRA, 0);
			showInactivityLevel(level);
		}
	}

	/**
	 * Vibration and sound happen for any level. Any existing notification is dismissed first, so
	 * only one overlay shows at a time. Levels 1 and 2 each report their own status string to the
	 * server.
	 */
	public void showInactivityLevel(int level) {
		SystemUtil.vibrate(this, 1000);
		SystemUtil.playNotificationSound(this);
		notificationManager.dismissActivityNotification(this);

		switch (level) {
		case INACTIVITY_LEVEL_1:
			notificationManager.showActivityNotificationSoft(this, R.string.inactivityTitleL1,
					R.string.inactivityMessage, R.string.confirm, new ConfirmInactivity1Listener());
			application.sendStatusToServer(this, "level1-inactivity", null);
			break;
		case INACTIVITY_LEVEL_2:
			notificationManager.showActivityNotificationHard(this, R.string.inactivityTitleL2,
					R.string.inactivityMessage, R.string.confirm, new ConfirmInactivity2Listener());
			application.sendStatusToServer(this, "level2-inactivity", null);
			break;
		default:
			break;
		}
	}

	/**
	 * Confirming level 1 only clears the inactivity alarm level.
	 */
	private class ConfirmInactivity1Listener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			InactivityService.clearAlarmLevel();
		}

	}

	/**
	 * Confirming level 2 also demands a PIN, with the back button hidden, and the result returns
	 * under REQ_CODE_CANCEL_LEVEL2_INACTIVITY.
	 */
	private class ConfirmInactivity2Listener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = CancelAlertActivity_.intent(HomeActivity.this).get();
			intent.putExtra("shouldHideBackButton", true);
			startActivityForResult(intent, REQ_CODE_CANCEL_LEVEL2_INACTIVITY);
			InactivityService.clearAlarmLevel();
		}

	}

	/**
	 * The preferences listener must be unregistered here because onCreate registered it on the
	 * same file name.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unbinds whenever the bind in onCreate succeeded, whether or not the service has reported
		// connectivity yet.
		if (isServerStatusServiceConnectionBounded) {
			unbindService(serverStatusServiceConnection);
		}

		if (preferencesListener != null)
			getSharedPreferences("custom_home_prefs", Context.MODE_PRIVATE)
					.unregisterOnSharedPreferenceChangeListener(preferencesListener);
	}

	/**
	 * Java binds && tighter than ||, so this fires when the zone is active or a meeting is
	 * pending, in either case without an alarm, and then raises the alarm.
	 */
	private class OnDangerZoneDoubleClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			AlertManager manager = AlertManager.getInstance();
			if (manager.isDangerZoneActivated() && !manager.isAlarm() || manager.getMeeting() != null
					&& !manager.isAlarm()) {
				SystemUtil.vibrate(HomeActivity.this, 500);
				setupIfLaunchedFromBg();
				dismissShakeDialogFragment();

				doActivateAlert();
			}
		}

	}

	/**
	 * setBackground exists from API 16 (JELLY_BEAN); older versions need the deprecated
	 * setBackgroundDrawable.
	 */
	@SuppressLint("NewApi")
	private void setBackgroundForView(View v, Drawable bg) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			v.setBackground(bg);
		} else {
			v.setBackgroundDrawable(bg);
		}
	}

	/**
	 * The badge currently shown, if any; it is hidden before being recomputed so a slot that is no
	 * longer TASKS loses its badge.
	 */
	TextView mBadge = null;

	/**
	 * The first TASKS slot, checked from 0 to 3, gets the badge. For example, slot 2 as TASKS with
	 * three tasks shows mBadge2 with "3". A count of 0 uses INVISIBLE rather than GONE, so the
	 * badge keeps its space.
	 */
	void updateTasksBadge() {
		if (mBadge != null) {
			mBadge.setVisibility(View.GONE);
			mBadge = null;
		}

		if (btn0Type == HomeButtonType.TASKS)
			mBadge = mBadge0;
		else if (btn1Type == HomeButtonType.TASKS)
			mBadge = mBadge1;
		else if (btn2Type == HomeButtonType.TASKS)
			mBadge = mBadge2;
		else if (btn3Type == HomeButtonType.TASKS)
			mBadge = mBadge3;

		if (mBadge != null) {
			int taskCount = taskManager.getTasks().size();

			mBadge.setVisibility(taskCount > 0 ? View.VISIBLE : View.INVISIBLE);
			mBadge.setText("" + taskCount);
		}
	}

	/**
	 * Actions are compared as literal strings and must match their senders exactly.
	 */
	@Override
	public void onIntentReceived(Context context, Intent intent) {
		if ("com.dalbedor.frontline.ACTION_TASKS_CHANEGED".equals(intent.getAction())) {
			updateTasksBadge();
		} else if ("com.dalbedor.fronline.action".equals(intent.getAction())) {
			String action = intent.getStringExtra("extraAction");
			// Whether the result is success or an error, the wait dialog is dismissed and the
			// danger button redrawn from AlertManager's state.
			if ("activateDangerZone".equals(action) || "deactivateDangerZone".equals(action)) {
				String result = intent.getStringExtra("extraResult");
				if ("success".equals(result)) {
					dismissWaitDialog();
					updateDangerButtonState();

					// After a successful activation, shake listening is on only for activation
					// method SHAKE_TO_ACTIVATE. Deactivation always turns it off.
					if ("activateDangerZone".equals(action)) {
						if (settingsManager.getActivationMethod() == SettingsManager.SHAKE_TO_ACTIVATE)
							isListeningShake = true;
						else
							isListeningShake = false;
					} else {
						isListeningShake = false;
					}
				} else {
					String error = intent.getStringExtra("extraError");
					Log.e(TAG, "Error on ACTION: " + action + " MESSAGE: " + error);
					dismissWaitDialog();
					updateDangerButtonState();
				}
			} else if ("meetingTimerCountdown".equals(action) && AlertManager.getInstance().getMeeting() != null) {
				int timeLeft = intent.getIntExtra("extraTimeLeft", 0);
				updateMeetingTimeLeft(timeLeft);
			}
		} else if ("com.dalbedor.frontline.ACTION_NEW_MESSAGE".equals(intent.getAction())) {
			updateMessageNumber();
		} else if ("com.dalbedor.frontline.CONTROLLER_CLOSE_ALERT".equals(intent.getAction())) {

			// The closed notice shows only when areFragmentsActive allows it, but the buttons are
			// rebuilt in every case. Headers are not refreshed here.
			if (areFragmentsActive())
				notificationManager.showActivityNotification(this, getString(R.string.alertClosed),
						getString(R.string.alertClosedMessage), getString(android.R.string.ok),
						new AlertCancelledClickListener());

			initButtons();
		}
	}

	/**
	 * Any key change only marks the buttons for rebuild on the next onResume; nothing is redrawn
	 * right away.
	 */
	private class PreferencesListener implements SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			shouldRefreshButtonsState = true;
		}

	}

	private class AlertCancelledClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
		}

	}

	/**
	 * The badge update runs after any rebuild so it follows the new slot types. The camera preview
	 * is prepared again here because onPause releases it.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (AlertManager.getInstance().isDangerZoneActivatonComplete())
			dismissWaitDialog();

		updateDangerButtonState();

		if (shouldRefreshButtonsState) {
			initButtons();
			setLogoVisibility();
		}

		updateMessageNumber();
		videoRecorderManager.init(this, R.id.preview_view);
		updateTasksBadge();
	}

	/**
	 * Recording stops and the camera is released before the activity pauses; onResume prepares it
	 * again.
	 */
	@Override
	protected void onPause() {
		videoRecorderManager.stopRecording();
		videoRecorderManager.releaseCamera();
		super.onPause();
	}

	/**
	 * A correct PIN deactivates normally. A duress PIN deactivates with duress set, which on
	 * success logs out through onAlertDeactivated. Any other result leaves the zone and alarm as
	 * they were.
	 */
	@OnActivityResult(REQ_CODE_CANCEL_DANGER)
	void onCancelDangerResult(int resultCode, Intent data) {
		Log.d(TAG, "onCancelDangerResult");
		if (resultCode == CancelAlertActivity.RESULT_CODE_CORRECT_PIN) {
			doDeactivateAlert(false);
			doDeactivateDoubleShake();
		} else if (resultCode == CancelAlertActivity.RESULT_CODE_DURESS_PIN) {
			doDeactivateAlert(true);
			doDeactivateDoubleShake();
		}
	}

	/**
	 * Both PINs deactivate without duress, so no duress logout follows from a meeting alarm.
	 */
	@OnActivityResult(REQ_CODE_CANCEL_MEETING_ALARM)
	void onCancelMeetingAlarmResult(int resultCode, Intent data) {
		Log.d(TAG, "onCancelMeetingAlarmResult");
		if (resultCode == CancelAlertActivity.RESULT_CODE_CORRECT_PIN) {
			doDeactivateAlert(false);
			doDeactivateDoubleShake();
		} else if (resultCode == CancelAlertActivity.RESULT_CODE_DURESS_PIN) {
			doDeactivateAlert(false);
			doDeactivateDoubleShake();
		}
	}

	private static final int REQ_CODE_SCAN = 1234;

	/**
	 * On RESULT_OK, data is read without a null check and its three barcode extras are forwarded
	 * unchanged to ScanResultsActivity.
	 */
	@OnActivityResult(REQ_CODE_SCAN)
	void onBarcodeScanResult(int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			String contents = data.getStringExtra("BarcodeTextExtra");
			String format = data.getStringExtra("BarcodeFormatExtra");
			Uri imgUri = data.getParcelableExtra("BarcodeImageURIExtra");

			Intent intent = ScanResultsActivity_.intent(this).get();
			intent.putExtra("BarcodeTextExtra", contents);
			intent.putExtra("BarcodeFormatExtra", format);
			intent.putExtra("BarcodeImageURIExtra", imgUri);
			startActivity(intent);
		}
	}

	@OnActivityResult(REQ_CODE_CANCEL_ALERT)
	void onCancelAlertResult(int resultCode, Intent data) {
		// Clearing the alert before initButtons makes every slot fall back to the user's or
		// default types.
		if (resultCode == RESULT_OK) {
			AlertManager.getInstance().setAlert(null);

			initButtons();
		}
	}

	/**
	 * Returning here changes no state.
	 */
	@OnActivityResult(REQ_CODE_CANCEL_LEVEL2_INACTIVITY)
	void onCancelInactivityResult(int resultCode, Intent data) {
		if (resultCode == CancelAlertActivity.RESULT_CODE_DURESS_PIN) {
			Log.d(TAG, "Dures PIN entered");
		}
	}

	/**
	 * Either PIN leads to the same logout of every user.
	 */
	@OnActivityResult(REQ_CODE_LOGOUT)
	void onLogoutResult(int resultCode, Intent data) {
		if (resultCode == CancelAlertActivity.RESULT_CODE_CORRECT_PIN) {

			makeLogout();

		} else if (resultCode == CancelAlertActivity.RESULT_CODE_DURESS_PIN) {
			makeLogout();
		}
	}

	/**
	 * Only forwards the logout to the panel found by its tag; if the panel is gone, nothing
	 * happens.
	 */
	@OnActivityResult(REQ_CODE_MULTI_LOGOUT)
	void onMultiLogoutResult(int resultCode, Intent data) {
		if (resultCode == CancelAlertActivity.RESULT_CODE_CORRECT_PIN || resultCode == CancelAlertActivity.RESULT_CODE_DURESS_PIN) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(MULTILOGIN_FRAGMENT_TAG);

			if (fragment != null && fragment instanceof MultiLoginFragment) {
				((MultiLoginFragment) fragment).makeLogout();
			}
		}
	}

	/**
	 * Runs off the UI thread. It logs out each user in turn, using that user's credentials, and
	 * Iterator.remove drops each one without a ConcurrentModificationException. A failure stops
	 * the loop and leaves the remaining users in the list, but after the error dialog
	 * logoutAndFinish still runs. With no network, no one is logged out and only the dialog
	 * appears.
	 */
	@Background
	protected void makeLogout() {

		if (NetworkUtil.isNetworkAvailable(this)) {

			try {
				showIndeterminateProgress(getString(R.string.loggingOut));

				for (Iterator<UserData> i = userManager.getUsers().iterator(); i.hasNext();) {
					apiHelper.setCredentials(i.next().getCredentials(), false);
					apiHelper.logout();
					i.remove();
				}

				logoutAndFinish();
			} catch (WebAPIException e) {
				showOneButtonDialog(getString(R.string.logoutError), e.preferServerMessage());
				logoutAndFinish();

				Log.w(TAG, e);
			} catch (Exception e) {
				showOneButtonDialog(getString(R.string.logoutError), e.getLocalizedMessage());
				logoutAndFinish();

				Log.w(TAG, e);
			} finally {
				dissmissIndeterminateProgress();
			}
		} else {
			showOneButtonDialog(getString(R.string.logoutError), getString(R.string.noDataConnectionLogout));
		}
	}

	private SimpleDialogFragment alertDialog;

	/**
	 * The binder cast works only because the service is bound in the same process. Each
	 * connectivity report sets the bound flag again and posts the view update to the UI thread.
	 */
	ServiceConnection serverStatusServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ConnectionStatusService connectionStatusService = ((ConnectionStatusService.ConnectionStatusServiceBinder) service)
					.getService();
			connectionStatusService.setServerConnectionCallbacks(new ConnectionStatusService.ServerConnectionCallbacks() {
				@Override
				public void isConnectedToServer(final boolean isConnected) {
					isServerStatusServiceConnectionBounded = true;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setConnectionUIState(isConnected);
						}
					});
				}
			});
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the flag here makes onDestroy skip unbinding once the service has gone
			// away.
			isServerStatusServiceConnectionBounded = false;
		}
	};
	/** Disconnected text */
	@ViewById(R.id.disconnected_text)
	TextView disconnectedTxt;

	/**
	 * Per-slot badges; updateTasksBadge shows at most one of them at a time.
	 */
	@ViewById(R.id.badgeHome0)
	TextView mBadge0;
	@ViewById(R.id.badgeHome1)
	TextView mBadge1;
	@ViewById(R.id.badgeHome2)
	TextView mBadge2;
	@ViewById(R.id.badgeHome3)
	TextView mBadge3;

	/**
	 * True after a successful bind or any later connectivity report, and false after a disconnect.
	 * onDestroy unbinds only when it is true.
	 */
	private boolean isServerStatusServiceConnectionBounded = false;

	/**
	 * Wrapped in a SimpleDialogFragment but not added to the back stack, so someFragmentShown
	 * stays false while it shows. The alertDialog field lets the listener dismiss it.
	 */
	private void showLogoutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.logoutTitle);
		builder.setMessage(R.string.logoutMessage);

		SimpleAlertListener listener = new SimpleAlertListener();

		builder.setPositiveButton(R.string.yes, listener);
		builder.setNegativeButton(R.string.no, listener);

		Dialog dialog = builder.create();

		alertDialog = new SimpleDialogFragment();
		alertDialog.setDialog(dialog);
		alertDialog.show(getSupportFragmentManager(), "SimpleAlertFragment");
	}

	/**
	 * "Yes" opens the PIN screen under REQ_CODE_LOGOUT when SystemUtil allows logout, and
	 * otherwise shows the reason. "No" offers to extend the shift only when the dialog came from
	 * the end-of-shift flow. isEndOfShift is reset after either answer.
	 */
	private class SimpleAlertListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if (alertDialog != null) {
					alertDialog.dismiss();
					alertDialog = null;
				}

				if (!SystemUtil.isLogoutAllowed()) {
					showOneButtonDialog(getString(R.string.notice), SystemUtil.getCannotLogoutReason(HomeActivity.this));
				} else {
					CancelAlertActivity_.intent(HomeActivity.this).startForResult(REQ_CODE_LOGOUT);
				}
			} else {
				if (alertDialog != null) {
					alertDialog.dismiss();
					alertDialog = null;
				}
				if (isEndOfShift)
					showExtendTimeDialog();
			}
			isEndOfShift = false;
		}
	}

	/**
	 * Performs a logout that was deferred while the alert service was unbound; the normal logout
	 * is checked before the duress one.
	 */
	@Override
	public void onServiceConnected(AlertService_ service) {
		if (shouldLogoutAndFinish) {
			logout();
			finish();
		} else if (shouldLogoutAndFinishDuress) {
			logoutDuress();
			finish();
		}
	}

	private void dismissWaitDialog() {
		if (waitFragment != null) {
			waitFragment.dismiss();
			waitFragment = null;
		}
	}

	/**
	 * The request code depends only on whether the danger zone is active, and it decides how a
	 * duress PIN is treated. An alarm raised while the zone is off goes to the meeting code, where
	 * duress behaves like the correct PIN.
	 */
	private void showPinCodeDialog() {
		if (AlertManager.getInstance().isDangerZoneActivated()) {
			CancelAlertActivity_.intent(this).startForResult(REQ_CODE_CANCEL_DANGER);
		} else {
			CancelAlertActivity_.intent(this).startForResult(REQ_CODE_CANCEL_MEETING_ALARM);
		}
	}

	/**
	 * Lets other components request a button and header rebuild without a reference to the
	 * activity; it takes effect on the next onResume.
	 */
	public static void invalidateState() {
		HomeActivity.shouldRefreshButtonsState = true;
	}

	@UiThread
	public void logoutAndFinish() {
		if (mService != null && mBound) {
			logout();
			finish();
		} else {
			shouldLogoutAndFinish = true;
		}
	}

	/**
	 * Called from onAlertDeactivated, which already runs on the UI thread, and deferred the same
	 * way when the service is unbound.
	 */
	public void logoutAndFinishDuress() {
		if (mService != null && mBound) {
			logoutDuress();
			finish();
		} else {
			shouldLogoutAndFinishDuress = true;
		}
	}

	/**
	 * For example, 3725 seconds shows "01:02:05" and 125 shows "02:05". Locale.ENGLISH keeps the
	 * digits ASCII. The label, the time and a line break are joined as HTML, followed by the
	 * activation hint.
	 */
	private void updateMeetingTimeLeft(int timeLeft) {
		String timeText;

		if (timeLeft >= 3600) {
			timeText = String.format(Locale.ENGLISH, "%02d:%02d:%02d", timeLeft / 3600, (timeLeft / 60) % 60,
					timeLeft % 60);
		} else {
			timeText = String.format(Locale.ENGLISH, "%02d:%02d", (timeLeft / 60) % 60, timeLeft % 60);
		}

		String message = String.format("%s %s", getResources().getString(R.string.activityModeEnabled), timeText);

		String activationMethod;

		// Any other activation method shows the shake text, the same as SHAKE_TO_ACTIVATE.
		if (settingsManager.getActivationMethod() == SettingsManager.SHAKE_TO_ACTIVATE) {
			activationMethod = getResources().getString(R.string.shakeToActivateAlert);
		} else if (settingsManager.getActivationMethod() == SettingsManager.DOUBLE_TAP_TO_ACTIVATE) {
			activationMethod = getResources().getString(R.string.doubleTapToActivateAlert);
		} else {
			activationMethod = getResources().getString(R.string.shakeToActivateAlert);
		}

		// The hint goes on its own line, small and in yellow, and Html.fromHtml below renders the
		// markup into the label.
		message = String.format("%s<br/><font color='yellow'><small>%s</small></font>", message, activationMethod);
		dangerZoneText.setText(Html.fromHtml(message));
	}

	/**
	 * Runs off the UI thread. The activating flag is raised for the whole call and reset in
	 * finally. The server is told the location before "on" is sent, and no request is made without
	 * a location. Success is applied on the UI thread through onAlertTurnedOn.
	 */
	@Background
	protected void doTurnAlertOn() {
		if (NetworkUtil.isNetworkAvailable(this)) {
			try {
				AlertManager.getInstance().setActivatingAlert(true);
				showIndeterminateProgress(getString(R.string.alertActivation));

				Location l = LocationManager.getInstance(this).getMyLocation();
				if (!GeoUtils.noLocationAvailable(l)) {
					apiHelper.updateLocation(l);
					apiHelper.activateAlert("on", false);

					onAlertTurnedOn();
				} else {
					showOneButtonDialog(getString(R.string.genericError), getString(R.string.locationNotFound));
				}
			} catch (WebAPIException e) {
				showOneButtonDialog(getString(R.string.genericError), e.preferServerMessage());
			} catch (Exception e) {
				showOneButtonDialog(getString(R.string.genericError), e.getMessage());
			} finally {
				AlertManager.getInstance().setActivatingAlert(false);
				dissmissIndeterminateProgress();
			}
		} else {
			showOneButtonDialog(getString(R.string.genericError), getString(R.string.noDataConnection),
					new NoDataConnectionClickListener());
		}

	}

	/**
	 * Clears the activating flag when the no-connection dialog is dismissed.
	 */
	private class NoDataConnectionClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			AlertManager.getInstance().setActivatingAlert(false);
		}

	}

	/**
	 * Sends "cancel" with the duress flag. Only a successful call reaches onAlertDeactivated; any
	 * error leaves AlertManager's zone and alarm state untouched.
	 */
	@Background
	protected void doDeactivateAlert(boolean duress) {
		Log.d(TAG, "doDeactivateAlert");
		if (NetworkUtil.isNetworkAvailable(this)) {
			try {
				AlertManager.getInstance().setActivatingAlert(true);
				showIndeterminateProgress(getString(R.string.alertDeactivation));

				apiHelper.activateAlert("cancel", duress);
				onAlertDeactivated(duress);
			} catch (WebAPIException e) {
				showOneButtonDialog(getString(R.string.genericError), e.preferServerMessage());
			} catch (Exception e) {
				showOneButtonDialog(getString(R.string.genericError), e.getMessage());
			} finally {
				AlertManager.getInstance().setActivatingAlert(false);
				dissmissIndeterminateProgress();
			}
		} else {
			showOneButtonDialog(getString(R.string.genericError), getString(R.string.noDataConnection),
					new NoDataConnectionClickListener());
		}

	}

	/**
	 * Shake listening starts only when SHAKE_TO_ACTIVATE is the activation method.
	 */
	@UiThread
	protected void onAlertTurnedOn() {
		AlertManager.getInstance().setDangerZoneActive(true);
		updateDangerButtonState();

		if (settingsManager.getActivationMethod() == SettingsManager.SHAKE_TO_ACTIVATE)
			isListeningShake = true;

	}

	/**
	 * Clears the zone and the alarm together, then stops recording and shake listening. A duress
	 * deactivation sets LoginActivity's duress flag before logging out.
	 */
	@UiThread
	protected void onAlertDeactivated(boolean duress) {
		AlertManager.getInstance().setDangerZoneActive(false);
		AlertManager.getInstance().stopAlarm();
		updateDangerButtonState();

		videoRecorderManager.stopRecording();
		isListeningShake = false;

		if (duress) {
			LoginActivity.setShouldStartDuressPinActivity(true);
			logoutAndFinishDuress();
		}
	}

	/**
	 * Sends "activate". The finally block turns shake listening on, then turns it off again unless
	 * the zone is active or a meeting is pending. For example, a failed call during a meeting
	 * leaves listening on. Without a network, only the flag reset and the same listening check
	 * run.
	 */
	@Background
	public void doActivateAlert() {
		if (NetworkUtil.isNetworkAvailable(this)) {
			try {
				AlertManager.getInstance().setActivatingAlert(true);
				showIndeterminateProgress(getString(R.string.alertActivation));
				apiHelper.activateAlert("activate", false);
				onAlertActivated();
			} catch (WebAPIException e) {
				showOneButtonDialog(getString(R.string.genericError), e.preferServerMessage());
			} catch (Exception e) {
				showOneButtonDialog(getString(R.string.genericError), e.getMessage());
			} finally {
				AlertManager.getInstance().setActivatingAlert(false);
				isListeningShake = true;
				if (!AlertManager.getInstance().isDangerZoneActivated()
						&& AlertManager.getInstance().getMeeting() == null)
					isListeningShake = false;
				dissmissIndeterminateProgress();
			}
		} else {
			AlertManager.getInstance().setActivatingAlert(false);
			if (!AlertManager.getInstance().isDangerZoneActivated() && AlertManager.getInstance().getMeeting() == null)
				isListeningShake = false;
			showOneButtonDialog(getString(R.string.genericError), getString(R.string.noDataConnection),
					new NoDataConnectionClickListener(), false);
		}
	}

	/**
	 * Makes no server call. It posts the local alarm effects to the UI thread and stops shake
	 * listening.
	 */
	@Background
	public void doActivateDoubleShake() {

		onDoubleShakeActivated();
		AlertManager.getInstance().setActivatingAlert(false);
		setListeningShake(false);
		dissmissIndeterminateProgress();

	}

	/**
	 * Recording stops and the camera is released before the flashlight and the alarm sound start.
	 */
	@UiThread
	public void onDoubleShakeActivated() {
		videoRecorderManager.stopRecording();
		videoRecorderManager.releaseCamera();
		flashLightManager.turnFlashingOn();
		soundManager.playAlarmSound();
	}

	/**
	 * Clearing the meeting moves the danger button out of its meeting branch into the alarm
	 * animation. Recording and the double-shake watch then start.
	 */
	@UiThread
	protected void onAlertActivated() {
		AlertManager.getInstance().setMeeting(null);
		AlertManager.getInstance().startAlarm(this);
		updateDangerButtonState();

		Log.d(TAG, "start");

		videoRecorderManager.startRecording();

		isListeningShake = true;
		AlertManager.getInstance().startDoubleShake();
	}

	/**
	 * Passes the chosen user's PIN and duress PIN to the PIN screen; the result returns under
	 * REQ_CODE_MULTI_LOGOUT.
	 */
	public void showPinBeforeLogout(UserData userToLogout) {
		Intent intent = CancelAlertActivity_.intent(this).get();
		intent.putExtra("pin", userToLogout.getPin());
		intent.putExtra("duress_pin", userToLogout.getDuressPin());
		startActivityForResult(intent, REQ_CODE_MULTI_LOGOUT);
	}

	/**
	 * The positive button leads to logout and the negative one to extending the shift.
	 */
	private void showEndShiftDialog() {
		showTwoButtonDialog(R.string.endShiftTitle, R.string.endShiftMessage, R.string.btnLogout, R.string.btnExtendTime, new OnEndShiftClickListener(),
				false);
	}

	/**
	 * Choosing logout marks isEndOfShift so that declining the logout dialog comes back to the
	 * extend-time choice.
	 */
	private class OnEndShiftClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				isEndOfShift = true;
				showLogoutDialog();
			} else
				showExtendTimeDialog();
		}

	}

	/**
	 * The dialog cannot be cancelled, so a time must be picked; this activity receives it in
	 * onShiftTimeSet.
	 */
	private void showExtendTimeDialog() {
		SetShiftTimeDialog_ setShiftFragment = new SetShiftTimeDialog_();
		setShiftFragment.setContext(HomeActivity.this);
		setShiftFragment.setDelegate(HomeActivity.this);
		setShiftFragment.setCancelable(false);
		setShiftFragment.show(getSupportFragmentManager(), SET_SHIFT_DIALOG_TAG);
	}

	/**
	 * The alarm is scheduled from the value stored under login_end_shift_time after saveDueDate
	 * runs, not from shiftEndTime directly, and a missing key reads as 0. Tasks are then reloaded
	 * in the background.
	 */
	@Override
	public void onShiftTimeSet(long shiftEndTime) {
		Date date = new Date(shiftEndTime);
		saveDueDate(date);

		SharedPreferences prefs = getSharedPreferences("login_prefs", Context.MODE_PRIVATE);
		long endShiftTime = prefs.getLong("login_end_shift_time", 0L);
		alarmManagerHelper.setEndShiftAlarm(this, endShiftTime);

		taskManager.loadTasksInBackground();
	}
	/**
	 * The buttons' selected state follows connectivity, so their state-list backgrounds can show
	 * the difference.
	 */
	private void setConnectionUIState(boolean isConnected) {
		disconnectedTxt.setVisibility(isConnected ? View.GONE : View.VISIBLE);
		trackingFieldView.setImageResource(isConnected ? R.drawable.circle_connected : R.drawable.circle_not_connected);
		button0.setSelected(isConnected);
		button1.setSelected(isConnected);
		button2.setSelected(isConnected);
		button3.setSelected(isConnected);
	}
}
