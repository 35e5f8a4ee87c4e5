/*
 * setUp logs in on a FlashlightActivity_ so the app's location tracking starts. fix advances the
 * clock past one update interval and moves the device, idling so the app's listeners run. Tests
 * read the outcome from the stub server's received uploads, the started activities and services,
 * the notifications and the platform's location requests. The last two tests drive
 * LocationManager's listener list directly.
 */
package com.dalbedor.frontline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.dalbedor.frontline.activities.FlashlightActivity_;
import com.dalbedor.frontline.service.ReceiveTransitionIntentService;
import com.dalbedor.frontline.service.ReceiveTransitionIntentService_;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Received;

/**
 * Fixes from the device's location service after login: uploaded, and checked against the duty
 * area and notification zones that GeofenceManager keeps; and the geofence exit intent.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {

	private LoggedInDevice session;
	private FlashlightActivity_ screen;

	@Before
	public void setUp() throws Exception {
		session = new LoggedInDevice();
		screen = Robolectric.buildActivity(FlashlightActivity_.class).setup().get();
		screen.onLogin(session.user);
		shadowOf(getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		session.stop();
	}

	/**
	 * One fix per update interval (40 s by default), as the location service delivers them.
	 */
	private void fix(double[] at) {
		// 41 s is one more than the interval, so an update falls due at the new position.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(41));
		TestDevice.moveTo(at[0], at[1]);
		shadowOf(getMainLooper()).idle();
	}

	private Intent nextScreen() {
		// Each call consumes one started activity; null when none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void aFixIsUploaded() throws Exception {
		fix(LoggedInDevice.IN_DUTY_AREA);
		// Polls because the upload need not have reached the server when fix returns.
		TestDevice.waitFor(() -> fixUploaded(51.515, -0.105));
	}

	private boolean fixUploaded(double latitude, double longitude) {
		for (Received upload : session.server.received("/event/location")) {
			// Exact double comparison: the upload must carry the coordinates unchanged.
			if (upload.json.get("latitude").getAsDouble() == latitude && upload.json.get("longitude").getAsDouble() == longitude) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aFixOutsideTheDutyAreaOpensTheExitScreen() {
		fix(LoggedInDevice.IN_DUTY_AREA);
		assertNull(nextScreen());
		// Moving between two duty areas opens nothing.
		fix(LoggedInDevice.IN_SECOND_DUTY_AREA);
		assertNull(nextScreen());

		fix(LoggedInDevice.OUTSIDE);
		assertEquals(ReceiveTransitionIntentService.ACTION_EXIT_FOOTPRINT_AREA, nextScreen().getAction());
		// A second fix outside opens no second exit screen: the screen opens on leaving, not on
		// each fix outside.
		fix(LoggedInDevice.OUTSIDE);
		assertNull(nextScreen());
	}

	@Test
	public void enteringANotificationZoneNotifies() {
		NotificationManager notifications = (NotificationManager) session.app.getSystemService(Context.NOTIFICATION_SERVICE);
		fix(LoggedInDevice.IN_DUTY_AREA);
		// Inside the duty area but outside any zone, there is no notification.
		assertEquals(0, shadowOf(notifications).size());

		fix(LoggedInDevice.IN_ZONE);
		assertTrue(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString().contains("Market"));
	}

	/**
	 * The geofence is a circle around the duty polygon, registered with the location service: a fix
	 * beyond the polygon but inside the circle sends no transition; leaving the circle sends the exit
	 * intent, and its service opens the exit screen.
	 */
	@Test
	public void leavingTheGeofenceSendsTheExitIntentThatOpensTheExitScreen() {
		fix(LoggedInDevice.IN_DUTY_AREA);
		fix(new double[] {51.521, -0.12});
		// Discards any screen this fix opened; only the service intent is checked here.
		nextScreen();
		assertNull(startedTransitionService());

		fix(LoggedInDevice.OUTSIDE);
		nextScreen();
		Intent exit = startedTransitionService();
		// LocationClient reads the transition type from the intent the location service sent.
		assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, LocationClient.getGeofenceTransition(exit));
		// The started service is not run for the test, so its intent is handled here.
		Robolectric.buildIntentService(ReceiveTransitionIntentService_.class, exit).create().handleIntent();
		assertEquals(ReceiveTransitionIntentService.ACTION_EXIT_FOOTPRINT_AREA, nextScreen().getAction());
	}

	@Test
	public void aListenerLeavingOnAFixLetsTheNextOneHaveIt() {
		LocationManager locations = LocationManager.getInstance(null);
		List<Location> heard = new ArrayList<Location>();
		locations.addListener(new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// Removing itself during delivery must not skip the next listener, which still
				// hears the one fix.
				locations.removeListener(this);
			}
		});
		locations.addListener(heard::add);
		fix(LoggedInDevice.IN_DUTY_AREA);
		assertEquals(1, heard.size());
	}

	/** The location service drops its connection; an alert's fast listener comes before it is back. */
	@Test
	public void aFastListenerAddedWhileConnectingGetsFastUpdates() {
		// getInstance(null) relies on the instance that login created.
		LocationManager.getInstance(null).onDisconnected();
		LocationManager.getInstance(screen).addListener((LocationManager.FastLocationListener) location -> { });
		shadowOf(getMainLooper()).idle();
		android.location.LocationManager platform = (android.location.LocationManager) session.app.getSystemService(Context.LOCATION_SERVICE);
		// The fast listener counts only if a GPS request with a 5000 ms interval reached the
		// platform.
		assertTrue(shadowOf(platform).getLocationRequests(android.location.LocationManager.GPS_PROVIDER).stream()
				.anyMatch(request -> request.getIntervalMillis() == 5000));
	}

	private Intent startedTransitionService() {
		// Drains started services up to the transition service and discards any others started
		// meanwhile.
		for (Intent started; (started = shadowOf(session.app).getNextStartedService()) != null; ) {
			if (ReceiveTransitionIntentService_.class.getName().equals(started.getComponent().getClassName())) {
				return started;
			}
		}
		return null;
	}
}
