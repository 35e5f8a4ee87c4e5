package com.dalbedor.frontline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalbedor.frontline.activities.AlertActivity_;
import com.dalbedor.frontline.entities.Alert;
import com.dalbedor.frontline.entities.AlertManager;
import com.dalbedor.frontline.service.GcmIntentService;
import com.dalbedor.frontline.service.GcmIntentService_;
import com.dalbedor.frontline.util.GeoUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubAlert;
import stubserver.StubDutyArea;
import stubserver.StubPush;

/**
 * A push arrives as the GCM broadcast; GcmBroadcastReceiver hands it to GcmIntentService_, whose
 * handler for the push's type does the work.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmPushTest {

	private LoggedInDevice session;
	private final List<String> heard = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		session = new LoggedInDevice();
		listen();
	}

	@After
	public void tearDown() {
		session.stop();
	}

	/**
	 * The push broadcast reaches GcmBroadcastReceiver, which starts GcmIntentService_; the service
	 * then handles it here, so its work is done when this returns.
	 */
	private void push(Intent push) {
		session.app.sendBroadcast(push);
		shadowOf(getMainLooper()).idle();
		Intent started;
		do {
			started = shadowOf(session.app).getNextStartedService();
		} while (!GcmIntentService_.class.getName().equals(started.getComponent().getClassName()));
		Robolectric.buildIntentService(GcmIntentService_.class, started).create().handleIntent();
		shadowOf(getMainLooper()).idle();
	}

	private void listen() {
		IntentFilter filter = new IntentFilter(GcmIntentService.ACTION_NEW_MESSAGE);
		filter.addAction(AlertManager.ACTION_CONTROLLER_CLOSE_ALERT);
		filter.addAction(GetGeofencesQueue.ACTION_GEOFENCES_LOADED);
		session.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction());
			}
		}, filter);
	}

	@Test
	public void aMessageIsStoredNotifiedAndAnnounced() throws Exception {
		push(StubPush.message("m1", "Shift change", "Report to gate 2"));

		assertEquals("Shift change", MessageManager_.getInstance_(session.app).getNotDeletedMessages().get(0).getTitle());
		assertEquals(1, shadowOf((NotificationManager) session.app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		assertTrue(heard.contains(GcmIntentService.ACTION_NEW_MESSAGE));
	}

	@Test
	public void anAlertPushOpensTheAlertScreen() throws Exception {
		session.server.addAlert(new StubAlert("a1", StubAlert.TYPE_ALERT, 51.51, -0.12, "Gate 2", "Intruder"));
		push(StubPush.task(session.server, "a1"));

		Intent screen = shadowOf(session.app).getNextStartedActivity();
		assertEquals(AlertActivity_.class.getName(), screen.getComponent().getClassName());
		assertEquals("a1", ((Alert) screen.getParcelableExtra("alert")).getId());
	}

	@Test
	public void aCloseTaskPushClosesTheCurrentAlert() throws Exception {
		AlertManager.getInstance().setAlert(new Alert("a1", StubAlert.TYPE_ALERT, GeoUtils.createLocation(51.51, -0.12), "Gate 2", 60000));
		push(StubPush.closeTask(session.server, "a1"));

		assertNull(AlertManager.getInstance().getAlert());
		assertTrue(heard.contains(AlertManager.ACTION_CONTROLLER_CLOSE_ALERT));
	}

	@Test
	public void aGeofencesPushReloadsTheDutyAreas() throws Exception {
		push(StubPush.geofences(session.server, LoggedInDevice.LOGIN,
				new StubDutyArea("Harbour", "The docks", StubDutyArea.TYPE_DUTY_ZONE, 51.40, -0.20, 51.42, -0.20, 51.42, -0.18)));

		TestDevice.waitFor(() -> heard.contains(GetGeofencesQueue.ACTION_GEOFENCES_LOADED));
		assertEquals("Harbour", GeofenceManager.getInstance(null).getAllDutyAreas().get(0).title);
		assertEquals(1, GeofenceManager.getInstance(null).getGeofenceRegions().size());
		assertEquals("Harbour", session.user.getDutyAreas().get(0).title);
		assertEquals("Harbour\nThe docks", MessageManager_.getInstance_(session.app).getNotDeletedMessages().get(0).getMessage());
	}
}
