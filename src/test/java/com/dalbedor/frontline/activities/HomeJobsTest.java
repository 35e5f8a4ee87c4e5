/*
 * Robolectric tests that drive the home screen against a StubServer and check both the screens and
 * the requests the server records. setUp starts a fresh server with Ann, Bob and alert a1, and
 * tearDown stops it. Most tests begin with loggedIn, which keeps the login controller in the login
 * field so a test can later restart that screen. The helpers act as the system would: delivering
 * intents with onNewIntent, handing a result back with handBack, shaking the accelerometer, firing
 * alarms and idling the main looper. A PIN step always runs in this order: click, follow
 * CancelAlertActivity_, enterPin, handBack.
 */
package com.dalbedor.frontline.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbedor.frontline.FlashlightManager;
import com.dalbedor.frontline.FlashlightManager_;
import com.dalbedor.frontline.GeofenceManager;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.SettingsManager_;
import com.dalbedor.frontline.SoundManager;
import com.dalbedor.frontline.SoundManager_;
import com.dalbedor.frontline.TestDevice;
import com.dalbedor.frontline.UserManager_;
import com.dalbedor.frontline.entities.AlertManager;
import com.dalbedor.frontline.fragments.InactivityFragment1;
import com.dalbedor.frontline.fragments.InactivityFragment2;
import com.dalbedor.frontline.fragments.NotificationFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.Received;
import stubserver.StubAlert;
import stubserver.StubDutyArea;
import stubserver.StubPush;
import stubserver.StubServer;
import stubserver.StubUser;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	/**
	 * The array is indexed by digit value, so enterPin can turn the character '7' into DIGITS[7],
	 * which is R.id.btn7. The entries must stay in the order 0 to 9.
	 */
	private static final int[] DIGITS = { R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6,
			R.id.btn7, R.id.btn8, R.id.btn9 };
	/**
	 * In these tests, button1 of this dialog goes on to log out or to the PIN pad, and button2
	 * opens the set-shift dialog.
	 */
	private static final String LOGOUT_DIALOG_TAG = "SimpleAlertFragment";

	private StubServer server;
	/**
	 * The controller is kept after loggedIn so the duress and logout-all tests can restart and
	 * resume the same login screen once home has finished.
	 */
	private ActivityController<LoginActivity_> login;

	@Before
	public void setUp() throws Exception {
		// Bob is the second user for the user-panel test: PIN 4321, a single home button "map",
		// and one duty area "Docks" given by three latitude/longitude corners.
		StubUser bob = new StubUser("u2", "bob@example.com", "hunter2", "Bob", "Ray").client("c1", "City Bank")
				.buttons("map")
				.dutyArea(new StubDutyArea("Docks", "Harbour", StubDutyArea.TYPE_DUTY_ZONE, 51.49, -0.10, 51.50, -0.10, 51.50, -0.09));
		bob.pin = "4321";
		// Alert a1 sits exactly at the device's test location, so moving there counts as arriving.
		server = TestDevice.start(new StubServer().addUser(TestDevice.ann()).addUser(bob).addAlert(
				new StubAlert("a1", StubAlert.TYPE_ALERT, TestDevice.LATITUDE, TestDevice.LONGITUDE, "1 Main St", "Fight")));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void armsTheDangerZoneOnlyWithALocation() throws Exception {
		HomeActivity_ home = loggedIn();
		android.location.LocationManager locations = (android.location.LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
		// Clearing the last known location of every provider leaves the click with no fix. The
		// test then expects the locationNotFound dialog and a danger zone that is still off.
		for (String provider : locations.getAllProviders()) {
			shadowOf(locations).setLastKnownLocation(provider, null);
		}
		home.findViewById(R.id.btnDangerZone).performClick();
		assertEquals(home.getString(R.string.locationNotFound), dialogMessage(home, BaseActivity.ONE_BUTTON_DIALOG_TAG));
		assertFalse(AlertManager.getInstance().isDangerZoneActivated());

		// Once a location exists, the same click arms the zone, the server records "on", and the
		// button background becomes an animation.
		TestDevice.moveTo(TestDevice.LATITUDE, TestDevice.LONGITUDE);
		home.findViewById(R.id.btnDangerZone).performClick();
		TestDevice.waitFor(() -> AlertManager.getInstance().isDangerZoneActivated());
		assertEquals("on", server.user("ann@example.com").alertAction);
		assertTrue(home.findViewById(R.id.btnDangerZone).getBackground() instanceof AnimationDrawable);
	}

	@Test
	public void aHomeScreenClosedBeforeTheServerCheckReportsUnbindsItsService() throws Exception {
		loggedIn();
		// With no active network the server check can't report back. Destroying the screen before
		// that report must still unbind its status service connection.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ActivityController<HomeActivity_> home = Robolectric.buildActivity(HomeActivity_.class).setup();
		home.pause().stop().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(home.get().serverStatusServiceConnection));
	}

	@Test
	public void disarmsWithThePinAndRefusesAWrongOne() throws Exception {
		HomeActivity_ home = armed();
		home.findViewById(R.id.btnDangerZone).performClick();
		CancelAlertActivity_ pad = TestDevice.follow(CancelAlertActivity_.class);
		// A wrong PIN shows errorWrongPin, clears the field and leaves the pad open for another
		// try.
		enterPin(pad, "1111");
		assertEquals(pad.getString(R.string.errorWrongPin), dialogMessage(pad, BaseActivity.ONE_BUTTON_DIALOG_TAG));
		assertEquals("", ((TextView) pad.findViewById(R.id.pinField)).getText().toString());
		assertFalse(pad.isFinishing());

		// The right PIN finishes the pad. handBack delivers its result, and home then cancels on
		// the server with duress left false.
		enterPin(pad, "1234");
		handBack(home, pad);
		TestDevice.waitFor(() -> !AlertManager.getInstance().isDangerZoneActivated());
		assertEquals("cancel", server.user("ann@example.com").alertAction);
		assertFalse(server.user("ann@example.com").duress);
	}

	@Test
	public void theDuressPinCancelsUnderDuressAndLogsOut() throws Exception {
		HomeActivity_ home = armed();
		home.findViewById(R.id.btnDangerZone).performClick();
		CancelAlertActivity_ pad = TestDevice.follow(CancelAlertActivity_.class);
		// "9999" acts as the duress PIN here. The cancel still reaches the server, but with duress
		// true, a duress-pin event is logged and home finishes.
		enterPin(pad, "9999");
		handBack(home, pad);
		awaitLogged("duress-pin");
		TestDevice.waitFor(() -> home.isFinishing());
		assertEquals("cancel", server.user("ann@example.com").alertAction);
		assertTrue(server.user("ann@example.com").duress);
		// Restarting the login screen after a duress logout must lead to DuressPinActivity.
		login.restart().resume();
		TestDevice.follow(DuressPinActivity_.class);
	}

	@Test
	@Config(shadows = EvidenceRecordingTest.FileMediaRecorder.class)
	public void shakingWhileArmedRaisesTheAlarmAndShakingAgainFlashesAndSounds() throws Exception {
		HomeActivity_ home = armed();
		// A shake length of 1 keeps the simulated shake short enough for shakeUntilHomeIsCalled's
		// 60 events.
		SettingsManager_.getInstance_(home).setShakeLength(1);
		// The app asks for home with a new intent. Passing that intent to the running home through
		// onNewIntent is how the system would deliver it.
		home.onNewIntent(shakeUntilHomeIsCalled(home));
		TestDevice.waitFor(() -> AlertManager.getInstance().isAlarm());
		assertEquals("activate", server.user("ann@example.com").alertAction);

		// A second shake while the alarm is raised makes the flashlight flash and puts the music
		// stream at its maximum volume.
		home.onNewIntent(shakeUntilHomeIsCalled(home));
		FlashlightManager flashlight = FlashlightManager_.getInstance_(home);
		TestDevice.waitFor(() -> flashlight.getState() == FlashlightManager.STATE_FLASHING);
		AudioManager audio = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// The recorder ran from the alarm until the flashing took the camera: its video is evidence.
		TestDevice.waitFor(() -> !server.received("/user/evidence").isEmpty());
		// Only the first evidence upload is checked, and its JSON "type" must be "video".
		assertEquals("video", server.received("/user/evidence").get(0).json.get("type").getAsString());

		// Cancelling with the PIN must stop both the alarm and the flashing, and bring the music
		// volume back below its maximum.
		home.findViewById(R.id.btnDangerZone).performClick();
		CancelAlertActivity_ pad = TestDevice.follow(CancelAlertActivity_.class);
		enterPin(pad, "1234");
		handBack(home, pad);
		TestDevice.waitFor(() -> !AlertManager.getInstance().isAlarm() && flashlight.getState() == FlashlightManager.STATE_OFF);
		assertEquals("cancel", server.user("ann@example.com").alertAction);
		assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) < audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void inactivityWarningsAreConfirmedAndLevel1RunsOutIntoLevel2() throws Exception {
		// A two-second gap before level 2 lets an unconfirmed level-1 warning turn into level 2
		// within the test.
		server.user("ann@example.com").deltaInactivityL2Sec = 2;
		loggedIn();
		HomeActivity_ warned = Robolectric.buildActivity(HomeActivity_.class, inactivity(1)).setup().get();
		awaitLogged("level1-inactivity");
		// Confirming the level-1 overlay logs cancel-inactivity and removes it. overlay with
		// Fragment.class does not wait, so the null check sees the current content.
		overlay(warned, InactivityFragment1.class).getView().findViewById(R.id.buttonMain).performClick();
		awaitLogged("cancel-inactivity");
		assertNull(overlay(warned, Fragment.class));

		// This level-1 warning is left unanswered, so after the level-2 delay a new home screen is
		// started with the level-2 overlay.
		Robolectric.buildActivity(HomeActivity_.class, inactivity(1)).setup();
		HomeActivity_ level2 = TestDevice.follow(HomeActivity_.class);
		awaitLogged("level2-inactivity");
		overlay(level2, InactivityFragment2.class).getView().findViewById(R.id.buttonMain).performClick();
		CancelAlertActivity_ pad = TestDevice.follow(CancelAlertActivity_.class);
		// Here the pad ignores Back and hides its back button, so only a correct PIN can finish
		// it.
		pad.onBackPressed();
		assertFalse(pad.isFinishing());
		assertEquals(View.GONE, pad.findViewById(R.id.btnBack).getVisibility());
		enterPin(pad, "1234");
		assertTrue(pad.isFinishing());
	}

	@Test
	public void anOpenAlertBlocksLogoutUntilTheControllerClosesItWithANotice() throws Exception {
		loggedIn();
		TestDevice.push(StubPush.task(server, "a1"));
		TestDevice.follow(AlertActivity_.class).findViewById(R.id.btnAccept).performClick();
		HomeActivity_ home = TestDevice.follow(HomeActivity_.class);
		TestDevice.moveTo(TestDevice.LATITUDE, TestDevice.LONGITUDE);
		// Once the device is at a1's location, arrivedToLocation turns true and slot 3 offers to
		// cancel the alert.
		TestDevice.waitFor(() -> AlertManager.getInstance().arrivedToLocation());
		assertEquals(home.getString(R.string.btnCancelAlert), buttonText(home, R.id.btnHome3));
		// Back asks to log out. Confirming with button1 is refused with pleaseCloseAlert while the
		// alert is open.
		home.onBackPressed();
		TestDevice.clickInDialog(home, LOGOUT_DIALOG_TAG, android.R.id.button1);
		assertEquals(home.getString(R.string.pleaseCloseAlert), dialogMessage(home, BaseActivity.ONE_BUTTON_DIALOG_TAG));

		// A closeTask push for a1 shows the alertClosedMessage notice and puts slot 3 back to the
		// map button.
		TestDevice.push(StubPush.closeTask(server, "a1"));
		NotificationFragment notice = overlay(home, NotificationFragment.class);
		assertEquals(home.getString(R.string.alertClosedMessage), buttonText(notice.getView(), R.id.textMessage));
		assertEquals(home.getString(R.string.btnMap), buttonText(home, R.id.btnHome3));
		// The closed alert's arrival is not carried over to the next one.
		assertFalse(AlertManager.getInstance().arrivedToLocation());
	}

	@Test
	public void theEndOfShiftIsExtendedOrLeadsToTheLogoutPin() throws Exception {
		HomeActivity_ home = loggedIn();
		AlarmManager alarms = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
		// The fired alarm shows endShiftMessage. Here button1 leads on to the logout dialog,
		// button2 there opens the set-shift dialog, and OK stores a new end time.
		home.onNewIntent(shiftEnds(alarms));
		assertEquals(home.getString(R.string.endShiftMessage), dialogMessage(home, BaseActivity.TWO_BUTTON_DIALOG_TAG));
		TestDevice.clickInDialog(home, BaseActivity.TWO_BUTTON_DIALOG_TAG, android.R.id.button1);
		TestDevice.clickInDialog(home, LOGOUT_DIALOG_TAG, android.R.id.button2);
		long before = System.currentTimeMillis();
		TestDevice.clickInDialog(home, "set_shift_dialog_tag", R.id.btnOk);
		long end = home.getSharedPreferences(BaseActivity.LOGIN_PREFS_NAME, 0).getLong(BaseActivity.LOGIN_END_SHIFT_TIME_KEY, 0);
		// The new end is eight hours after the click, allowing up to one minute: with before = t,
		// end must lie in [t + 28,800,000, t + 28,860,000) ms.
		assertTrue(end >= before + 8 * 3600000L && end < before + 8 * 3600000L + 60000);
		// The stored end time and the rescheduled end-of-shift alarm must agree exactly.
		assertEquals(end, endShiftAlarm(alarms).triggerAtTime);

		home.onNewIntent(shiftEnds(alarms));
		TestDevice.clickInDialog(home, BaseActivity.TWO_BUTTON_DIALOG_TAG, android.R.id.button1);
		// At the second shift end, confirming logout goes straight to the PIN pad.
		TestDevice.clickInDialog(home, LOGOUT_DIALOG_TAG, android.R.id.button1);
		TestDevice.follow(CancelAlertActivity_.class);
	}

	@Test
	public void theUserPanelAddsSwitchesAndLogsOutOneUser() throws Exception {
		HomeActivity_ home = loggedIn();
		home.findViewById(R.id.btnShowUsers).performClick();
		// Adding the user who is already logged in is refused. The add-user dialog stays open for
		// the next addUser call.
		ListView list = addUser(home, "ann@example.com", "secret");
		assertEquals(home.getString(R.string.youAreAlreadyLoggedIn), dialogMessage(home, BaseActivity.ONE_BUTTON_DIALOG_TAG));
		addUser(home, "bob@example.com", "hunter2");
		TestDevice.waitFor(() -> list.getAdapter().getCount() == 2);

		// Tapping Bob's name switches to him. The server gets switch-sub-user with userId u2, and
		// his buttons and duty area are loaded.
		row(list, "Bob Ray").findViewById(R.id.userNameField).performClick();
		TestDevice.waitFor(() -> "Bob Ray".equals(buttonText(home, R.id.userNameField)));
		assertEquals("u2", last(server.received("/event/switch-sub-user")).query.get("userId"));
		assertEquals(home.getString(R.string.btnMap), buttonText(home, R.id.btnHome0));
		// Bob names one button: the other slots take their defaults.
		assertEquals(home.getString(R.string.btnTasks), buttonText(home, R.id.btnHome1));
		assertEquals("Docks", GeofenceManager.getInstance(home).getAllDutyAreas().get(0).title);

		// Logging Bob out needs a confirmation and then Bob's own PIN 4321. Afterwards Ann is
		// current again, the server gets DELETE /event/sub-user for u2, and one row is left.
		row(list, "Bob Ray").findViewById(R.id.btnLogOut).performClick();
		TestDevice.clickInDialog(home, BaseActivity.TWO_BUTTON_DIALOG_TAG, android.R.id.button1);
		CancelAlertActivity_ pad = TestDevice.follow(CancelAlertActivity_.class);
		enterPin(pad, "4321");
		handBack(home, pad);
		TestDevice.waitFor(() -> "Ann Lee".equals(buttonText(home, R.id.userNameField)));
		assertEquals("DELETE", last(server.received("/event/sub-user")).method);
		assertEquals("u2", last(server.received("/event/sub-user")).query.get("userId"));
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void loggingOutAllEndsEachSessionAndReturnsToAnEmptyLogin() throws Exception {
		HomeActivity_ home = loggedIn();
		home.findViewById(R.id.btnShowUsers).performClick();
		ListView list = addUser(home, "bob@example.com", "hunter2");
		TestDevice.waitFor(() -> list.getAdapter().getCount() == 2);
		// The first Back only closes the user panel. The second one asks to log out.
		home.onBackPressed();
		assertNull(home.getSupportFragmentManager().findFragmentByTag("multilogin_fragment"));

		home.onBackPressed();
		TestDevice.clickInDialog(home, LOGOUT_DIALOG_TAG, android.R.id.button1);
		CancelAlertActivity_ pad = TestDevice.follow(CancelAlertActivity_.class);
		enterPin(pad, "1234");
		handBack(home, pad);
		TestDevice.waitFor(() -> home.isFinishing());
		// Each session's access token is deleted, Ann's (u1) before Bob's (u2). The users list is
		// then empty and the restarted login shows blank fields.
		assertEquals("[u1, u2]", server.received("/user/access-token").stream().filter(r -> r.method.equals("DELETE"))
				.map(r -> r.userId).collect(java.util.stream.Collectors.toList()).toString());
		assertTrue(UserManager_.getInstance_(home).getUsers().isEmpty());
		login.restart().resume();
		assertEquals("", buttonText(login.get(), R.id.loginField));
		assertEquals("", buttonText(login.get(), R.id.passwordField));
	}

	@Test
	public void theAlarmSoundTakesOverFromTheAlertSoundAndStoppingRestoresTheVolume() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Starting from volume 3 lets the test check that stopping the sound restores the earlier
		// level.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		List<DataSource> played = new ArrayList<DataSource>();
		// The provider records every source a player opens and reports a one-hour length, so
		// players can prepare and keep playing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(3600000, 0);
		});
		SoundManager sounds = SoundManager_.getInstance_(app);
		sounds.playAlertSound();
		sounds.playAlarmSound();
		// The last source opened must be the alarm raw resource, so playAlarmSound replaces the
		// alert sound that was started first.
		assertEquals(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alarm_sound), played.get(played.size() - 1));
		sounds.stopSound();
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/** Ann logs in; the home screen then covers the login screen, which the system pauses and stops. */
	private HomeActivity_ loggedIn() throws Exception {
		login = Robolectric.buildActivity(LoginActivity_.class).setup();
		HomeActivity_ home = TestDevice.login(login.get(), "ann@example.com", "secret");
		// Pausing and stopping login here lets the duress and logout-all tests later call
		// restart().resume() on it.
		login.pause().stop();
		return home;
	}

	private HomeActivity_ armed() throws Exception {
		HomeActivity_ home = loggedIn();
		// The click arms the zone only when a last known location exists;
		// armsTheDangerZoneOnlyWithALocation shows the refusal otherwise.
		home.findViewById(R.id.btnDangerZone).performClick();
		TestDevice.waitFor(() -> AlertManager.getInstance().isDangerZoneActivated());
		return home;
	}

	/** Shakes the phone (as its accelerometer reports it) until the app calls the home screen up; the shake dialog shows meanwhile. */
	private static Intent shakeUntilHomeIsCalled(HomeActivity_ home) throws Exception {
		SensorManager sensors = (SensorManager) home.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		boolean dialogShown = false;
		// Sends up to 60 accelerometer events 100 ms apart, about six seconds in all. The x value
		// alternates +15 and -15, with y held at 9.8 and z at 1.
		for (int i = 0; i < 60; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { i % 2 == 0 ? 15 : -15, 9.8f, 1 }).setTimestamp(System.nanoTime()).build());
			// Idling the main looper runs the work the sensor listeners posted before the fragment
			// and started-activity checks.
			shadowOf(Looper.getMainLooper()).idle();
			// dialogShown stays true once the shake dialog has been seen in any round, even if it
			// is gone by the time home is called.
			dialogShown |= home.getSupportFragmentManager().findFragmentByTag(BaseActivity.SHAKE_DIALOG_TAG) != null;
			// Drains every activity started so far. Only an intent with the
			// launchHomeActivityFromBg extra ends the loop, and all others are discarded.
			for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
				if (next.hasExtra("launchHomeActivityFromBg")) {
					assertTrue(dialogShown);
					return next;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("the shake raised nothing");
	}

	private static ShadowAlarmManager.ScheduledAlarm endShiftAlarm(AlarmManager alarms) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			// The first scheduled alarm whose saved intent targets a class name ending in
			// EndShiftAlarmReceiver_ is returned.
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().endsWith("EndShiftAlarmReceiver_")) {
				return alarm;
			}
		}
		throw new AssertionError("no end-of-shift alarm");
	}

	/** The end-of-shift alarm goes off; returns the intent its receiver starts home with. */
	private static Intent shiftEnds(AlarmManager alarms) {
		shadowOf(alarms).fireAlarm(endShiftAlarm(alarms));
		// Idling lets the fired receiver run, so the home intent it starts can be read back as the
		// next started activity.
		shadowOf(Looper.getMainLooper()).idle();
		Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(home.hasExtra(HomeActivity.END_SHIFT_EXTRA));
		return home;
	}

	private static Intent inactivity(int level) {
		// FLAG_ACTIVITY_NEW_TASK is set because the intent is built from the application context,
		// not from an activity.
		return HomeActivity_.intent(RuntimeEnvironment.getApplication()).flags(Intent.FLAG_ACTIVITY_NEW_TASK).get()
				.putExtra(HomeActivity.INACTIVITY_EXTRA, level);
	}

	/** Types the login into the panel's add-user dialog (opened the first time) and logs in. */
	private static ListView addUser(HomeActivity_ home, String username, String password) {
		// Idling first lets earlier clicks settle, so the dialog check sees the current fragments.
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog is opened only when it isn't already showing, so a second call reuses the
		// dialog left open after a refused login.
		if (home.getSupportFragmentManager().findFragmentByTag("addUserDialog") == null) {
			home.findViewById(R.id.btnAddUser2).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The dialog's root view is taken from its login button, and the fields are looked up
		// inside it.
		View dialog = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("addUserDialog")).getDialog()
				.findViewById(R.id.btnLogin).getRootView();
		((EditText) dialog.findViewById(R.id.loginField)).setText(username);
		((EditText) dialog.findViewById(R.id.passwordField)).setText(password);
		dialog.findViewById(R.id.btnLogin).performClick();
		// Returns the panel's user list. The caller waits on its count, because the login
		// completes later.
		return (ListView) home.findViewById(R.id.list);
	}

	private static View row(ListView list, String name) {
		// populateItems creates the row views so getChildAt can reach them. Rows are matched by
		// the text of userNameField.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(buttonText(list.getChildAt(i), R.id.userNameField))) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row for " + name);
	}

	private static void enterPin(Activity pad, String pin) {
		for (char digit : pin.toCharArray()) {
			// For example, '4' - '0' is 4, which picks R.id.btn4. Each character must be a digit.
			pad.findViewById(DIGITS[digit - '0']).performClick();
		}
		pad.findViewById(R.id.btnOK).performClick();
		// Idling after OK lets the pad show its error dialog or finish before the caller checks
		// it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The PIN screen has finished: its result goes back to the screen that asked, as the system delivers it. */
	private static void handBack(Activity home, Activity pad) {
		assertTrue(pad.isFinishing());
		// The pad's own launch intent is passed as the request, so the result is matched to the
		// request home made when it opened the pad.
		shadowOf(home).receiveResult(pad.getIntent(), shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
	}

	private void awaitLogged(String event) throws Exception {
		// Matches the JSON "event" field of any log-event request the server has received so far.
		TestDevice.waitFor(() -> server.received("/event/log-event").stream().anyMatch(r -> event.equals(r.json.get("event").getAsString())));
	}

	/** The overlay NotifyManager shows over the screen's content, once it is the given type. */
	private static <T extends Fragment> T overlay(FragmentActivity activity, Class<T> type) throws Exception {
		Callable<Fragment> shown = () -> activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// For Fragment.class there is no wait, so the current content fragment, possibly null, is
		// returned. Any other type is waited for until it is shown.
		if (type != Fragment.class) {
			TestDevice.waitFor(() -> type.isInstance(shown.call()));
		}
		shadowOf(Looper.getMainLooper()).idle();
		return type.cast(shown.call());
	}

	private static String buttonText(Object parent, int id) {
		// parent must be an Activity or a View. This works for any TextView, including EditText
		// login fields.
		View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	private static Received last(java.util.List<Received> requests) {
		// Returns the most recent request. The list must not be empty.
		return requests.get(requests.size() - 1);
	}

	private static String dialogMessage(FragmentActivity activity, String tag) throws Exception {
		// Waits until the tagged dialog exists, then reads its standard android.R.id.message text.
		TestDevice.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
	}
}
