/*
 * setUp logs in on a FlashlightActivity_ so the app schedules its repeating check alarm.
 * checkAfter advances the clock, fires that alarm, runs the InactivityService_ it started and
 * returns the activity started as a result, or null if none. Counting from login, 299 s stays
 * silent and 301 s raises level 1. Level 2 follows 300 s after that. A walking activity restarts
 * the count, and standing still does not.
 */
package com.dalbedor.frontline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.dalbedor.frontline.activities.FlashlightActivity_;
import com.dalbedor.frontline.activities.HomeActivity_;
import com.dalbedor.frontline.service.InactivityService;
import com.dalbedor.frontline.service.InactivityService_;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * After login the repeating inactivity check (an alarm) and detected activities reach
 * InactivityService_, which raises level 1 after L1 seconds without activity and level 2 after
 * L1 + delta seconds (300 and 300 for this user).
 */
@RunWith(RobolectricTestRunner.class)
// The app's own classes read System.currentTimeMillis; instrumented, they read the test's clock.
@Config(instrumentedPackages = "com.dalbedor.frontline")
public class InactivityJobsTest {

	private LoggedInDevice session;
	private ShadowAlarmManager alarms;
	private FlashlightActivity_ activity;

	@Before
	public void setUp() throws Exception {
		session = new LoggedInDevice();
		alarms = shadowOf((AlarmManager) session.app.getSystemService(Context.ALARM_SERVICE));
		activity = Robolectric.buildActivity(FlashlightActivity_.class).setup().get();
		activity.onLogin(session.user);
		// Runs the login's posted work so the check alarm is scheduled before any test fires it.
		shadowOf(getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		session.stop();
	}

	/**
	 * The check alarm fires after the given seconds; the service it starts runs.
	 */
	private Intent checkAfter(int seconds) {
		// Instrumented app classes read this clock, so the service sees the seconds as passed.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(getMainLooper()).idle();
		// The alarm only starts the service; it is built from the started intent and handled here
		// so that its check runs.
		Robolectric.buildIntentService(InactivityService_.class, shadowOf(session.app).getNextStartedService()).create().handleIntent();
		return shadowOf(session.app).getNextStartedActivity();
	}

	@Test
	public void checksRaiseLevelOneThenLevelTwo() {
		assertNull(checkAfter(299));

		Intent level1 = checkAfter(2);
		assertEquals(HomeActivity_.class.getName(), level1.getComponent().getClassName());
		assertEquals(1, level1.getIntExtra(InactivityService.INACTIVITY_EXTRA, 0));

		// Level 1 came at 301 s, so 599 s is still short of 600 s and stays silent, while 601 s
		// raises level 2.
		assertNull(checkAfter(298));
		assertEquals(2, checkAfter(2).getIntExtra(InactivityService.INACTIVITY_EXTRA, 0));
	}

	@Test
	public void walkingRestartsTheClockWhileStandingStillDoesNot() {
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(200));
		detected(DetectedActivity.ON_FOOT);
		// Walking at 200 s moves the start there, so at 400 s only 200 s have passed.
		assertNull(checkAfter(200));

		detected(DetectedActivity.STILL);
		// Standing still at 400 s keeps the start at 200 s, so 501 s is 301 s without activity and
		// raises level 1.
		assertEquals(1, checkAfter(101).getIntExtra(InactivityService.INACTIVITY_EXTRA, 0));
	}

	@Test
	public void logoutStopsTheChecks() {
		activity.logout();
		// Logout leaves no alarm scheduled.
		assertNull(alarms.peekNextScheduledAlarm());
	}

	private void detected(int type) {
		// One activity of the given type at confidence 90, timestamped with the test's clock.
		Intent intent = new Intent(session.app, InactivityService_.class).putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT,
				new ActivityRecognitionResult(Arrays.asList(new DetectedActivity(type, 90)), System.currentTimeMillis(), 0));
		Robolectric.buildIntentService(InactivityService_.class, intent).create().handleIntent();
	}
}
