package com.dalbedor.frontline.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;

import com.dalbedor.frontline.FlashlightManager;
import com.dalbedor.frontline.FlashlightManager_;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.SettingsManager_;
import com.dalbedor.frontline.TestDevice;
import com.dalbedor.frontline.entities.AlertManager;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	private static final int[] DIGITS = { R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6,
			R.id.btn7, R.id.btn8, R.id.btn9 };

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestDevice.start(new StubServer().addUser(TestDevice.ann()));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void armsTheDangerZoneOnlyWithALocation() throws Exception {
		final HomeActivity_ home = loggedIn();
		android.location.LocationManager locations = (android.location.LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : locations.getAllProviders()) {
			shadowOf(locations).setLastKnownLocation(provider, null);
		}
		home.findViewById(R.id.btnDangerZone).performClick();
		assertEquals(home.getString(R.string.locationNotFound), dialogMessage(home, BaseActivity.ONE_BUTTON_DIALOG_TAG));
		assertFalse(AlertManager.getInstance().isDangerZoneActivated());

		TestDevice.moveTo(TestDevice.LATITUDE, TestDevice.LONGITUDE);
		home.findViewById(R.id.btnDangerZone).performClick();
		TestDevice.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AlertManager.getInstance().isDangerZoneActivated();
			}
		});
		assertEquals("on", server.user("ann@example.com").alertAction);
		assertTrue(home.findViewById(R.id.btnDangerZone).getBackground() instanceof AnimationDrawable);
	}

	@Test
	public void disarmsWithThePinAndRefusesAWrongOne() throws Exception {
		HomeActivity_ home = armed();
		home.findViewById(R.id.btnDangerZone).performClick();
		CancelAlertActivity_ pad = TestDevice.follow(CancelAlertActivity_.class);
		enterPin(pad, "1111");
		assertEquals(pad.getString(R.string.errorWrongPin), dialogMessage(pad, BaseActivity.ONE_BUTTON_DIALOG_TAG));
		assertEquals("", ((TextView) pad.findViewById(R.id.pinField)).getText().toString());
		assertFalse(pad.isFinishing());

		enterPin(pad, "1234");
		handBack(home, pad);
		TestDevice.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !AlertManager.getInstance().isDangerZoneActivated();
			}
		});
		assertEquals("cancel", server.user("ann@example.com").alertAction);
		assertFalse(server.user("ann@example.com").duress);
	}

	@Test
	public void theDuressPinCancelsUnderDuressAndLogsOut() throws Exception {
		HomeActivity_ home = armed();
		home.findViewById(R.id.btnDangerZone).performClick();
		CancelAlertActivity_ pad = TestDevice.follow(CancelAlertActivity_.class);
		enterPin(pad, "9999");
		handBack(home, pad);
		final HomeActivity_ finishing = home;
		TestDevice.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				System.out.println("DBG " + finishing.isFinishing() + " " + server.received("/event/log-event").size() + " " + server.user("ann@example.com").duress+ " " + server.user("ann@example.com").alertAction);
				return finishing.isFinishing() && server.received("/event/log-event").size() > 0;
			}
		});
		assertTrue(server.user("ann@example.com").duress);
		assertEquals("duress-pin", server.received("/event/log-event").get(0).json.get("event").getAsString());
		LoginActivity_ login = org.robolectric.Robolectric.buildActivity(LoginActivity_.class).setup().get();
		TestDevice.follow(DuressPinActivity_.class);
	}

	@Test
	@Config(shadows = EvidenceRecordingTest.FileMediaRecorder.class)
	public void shakingWhileArmedRaisesTheAlarmAndShakingAgainFlashesAndSounds() throws Exception {
		final HomeActivity_ home = armed();
		SettingsManager_.getInstance_(home).setShakeLength(1);
		home.onNewIntent(shakeUntilHomeIsCalled(home));
		TestDevice.waitFor(() -> "activate".equals(server.user("ann@example.com").alertAction) && AlertManager.getInstance().isAlarm());
		System.out.println("DBG camera " + ShadowCamera.getLastOpenedCameraId());

		home.onNewIntent(shakeUntilHomeIsCalled(home));
		final FlashlightManager flashlight = FlashlightManager_.getInstance_(home);
		TestDevice.waitFor(() -> flashlight.getState() == FlashlightManager.STATE_FLASHING);
		AudioManager audio = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		TestDevice.waitFor(() -> !server.received("/user/evidence").isEmpty());
		System.out.println("DBG evidence " + server.received("/user/evidence").get(0).json + server.received("/user/evidence").get(0).multimediaName);

		home.findViewById(R.id.btnDangerZone).performClick();
		CancelAlertActivity_ pad = TestDevice.follow(CancelAlertActivity_.class);
		enterPin(pad, "1234");
		handBack(home, pad);
		TestDevice.waitFor(() -> "cancel".equals(server.user("ann@example.com").alertAction) && flashlight.getState() == FlashlightManager.STATE_OFF);
		assertFalse(AlertManager.getInstance().isAlarm());
		System.out.println("DBG vol " + audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/** Shakes the phone (as the accelerometer reports it) until the app calls the home screen up; the shake dialog shows meanwhile. */
	private static Intent shakeUntilHomeIsCalled(HomeActivity_ home) throws Exception {
		SensorManager sensors = (SensorManager) home.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		boolean dialogShown = false;
		for (int i = 0; i < 60; i++) {
			float x = i % 2 == 0 ? 15 : -15;
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { x, 9.8f, 1 }).setTimestamp(System.nanoTime()).build());
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("DBG " + i + " " + BaseActivity.isListeningShake() + " " + AlertManager.getInstance().isActivatingAlert() + " " + home.getSupportFragmentManager().getFragments() + " " + shadowOf(sensors).getListeners());
			dialogShown |= home.getSupportFragmentManager().findFragmentByTag(BaseActivity.SHAKE_DIALOG_TAG) != null;
			for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
				if (next.hasExtra("launchHomeActivityFromBg")) {
					assertTrue(dialogShown);
					return next;
				}
			}
			Thread.sleep(150);
		}
		throw new AssertionError("the shake raised nothing");
	}

	/** Ann logs in; the home screen then covers the login screen, which the system pauses and stops. */
	private static HomeActivity_ loggedIn() throws Exception {
		ActivityController<LoginActivity_> login = Robolectric.buildActivity(LoginActivity_.class).setup();
		HomeActivity_ home = TestDevice.login(login.get(), "ann@example.com", "secret");
		login.pause().stop();
		return home;
	}

	private HomeActivity_ armed() throws Exception {
		HomeActivity_ home = loggedIn();
		home.findViewById(R.id.btnDangerZone).performClick();
		TestDevice.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AlertManager.getInstance().isDangerZoneActivated();
			}
		});
		return home;
	}

	private static void enterPin(Activity pad, String pin) {
		for (char digit : pin.toCharArray()) {
			pad.findViewById(DIGITS[digit - '0']).performClick();
		}
		pad.findViewById(R.id.btnOK).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The PIN screen has finished: its result goes back to home as the system would deliver it. */
	private static void handBack(Activity home, Activity pad) {
		assertTrue(pad.isFinishing());
		shadowOf(home).receiveResult(new Intent(home, CancelAlertActivity_.class), shadowOf(pad).getResultCode(),
				shadowOf(pad).getResultIntent());
	}

	private static String dialogMessage(final FragmentActivity activity, final String tag) throws Exception {
		TestDevice.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
			}
		});
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
	}
}
