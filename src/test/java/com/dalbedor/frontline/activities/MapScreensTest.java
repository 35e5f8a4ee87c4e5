package com.dalbedor.frontline.activities;

import static com.dalbedor.frontline.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbedor.frontline.R;
import com.dalbedor.frontline.TaskManager_;
import com.dalbedor.frontline.TestDevice;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubAlert;
import stubserver.StubDutyArea;
import stubserver.StubPlace;
import stubserver.StubPush;
import stubserver.StubServer;
import stubserver.StubTask;

@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

	private static final double LAT = TestDevice.LATITUDE;
	private static final double LNG = TestDevice.LONGITUDE;

	private StubServer server;
	private Application.ActivityLifecycleCallbacks googleStandIn;

	@Before
	public void setUp() throws Exception {
		StubTask.ScanPoint gate = new StubTask.ScanPoint("s1", "Gate", LAT - 0.002, LNG);
		gate.address = "Gate 3 Rd";
		server = TestDevice.start(new StubServer()
				.addUser(TestDevice.ann().dutyArea(new StubDutyArea("Zone A", "Bank square", StubDutyArea.TYPE_DUTY_ZONE,
						LAT - 0.002, LNG - 0.002, LAT - 0.002, LNG + 0.002, LAT + 0.002, LNG + 0.002, LAT + 0.002, LNG - 0.002)))
				.addTask(new StubTask("t1", "Patrol gate", "c1", null, LAT + 0.003, LNG))
				.addTask(new StubTask("t2", "Round", "c1", null, LAT, LNG).scanPoint(gate))
				.addAlert(new StubAlert("a1", StubAlert.TYPE_ALERT, LAT + 0.001, LNG, "1 Main St", "Fight"))
				.addPlace(new StubPlace("Police station", "2 High St", LAT + 0.005, LNG, "police"))
				.addPlace(new StubPlace("City hospital", "9 Low St", LAT - 0.01, LNG, "hospital"))
				.addPlace(new StubPlace("Far police", "Elsewhere", LAT + 0.05, LNG, "police"))
				.addPlace(new StubPlace("Science museum", "Exhibition Rd", LAT + 0.1, LNG, "museum")));
		// The Google clients keep their root URLs; the stand-in template sends their requests to the server.
		googleStandIn = new ActivityLifecycleCallbacksAdapter() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				if (activity instanceof MapActivity) {
					((MapActivity) activity).googlePlacesClient.setRestTemplate(server.googleRestTemplate());
				}
				if (activity instanceof LastLocationActivity) {
					((LastLocationActivity) activity).directionsClient.setRestTemplate(server.googleRestTemplate());
				}
			}
		};
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(googleStandIn);
	}

	@After
	public void tearDown() {
		RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(googleStandIn);
		server.stop();
	}

	@Test
	public void liveMapShowsLayersFollowsMeAndSearches() throws Exception {
		HomeActivity_ home = TestDevice.login("ann@example.com", "secret");
		home.findViewById(R.id.btnHome3).performClick();
		final MapActivity_ activity = TestDevice.follow(MapActivity_.class);
		final GoogleMap map = activity.map;
		waitFor(() -> titles(map).contains("Police station") && titles(map).contains("City hospital")
				&& snippets(map).contains("Patrol gate"));
		assertFalse(titles(map).contains("Far police"));
		assertEquals(1, map.getPolygons().size());

		TestDevice.moveTo(LAT + 0.001, LNG + 0.001);
		waitFor(() -> Math.abs(map.getCameraPosition().target.latitude - (LAT + 0.001)) < 1e-6);

		activity.findViewById(R.id.btnEmergency).performClick();
		activity.findViewById(R.id.btnZones).performClick();
		activity.findViewById(R.id.btnTasks).performClick();
		waitFor(() -> map.getMarkers().isEmpty() && map.getPolygons().isEmpty());
		MapActivity_ again = Robolectric.buildActivity(MapActivity_.class).setup().get();
		waitFor(() -> again.mapLoaded);
		assertFalse(again.isPoliceOn || again.isHospitalsOn || again.isZonesOn || again.isTasksOn);

		EditText search = (EditText) activity.findViewById(R.id.searchField);
		search.setText("mu");
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(activity.getString(R.string.pleaseEnterAtLeast3Letters), ShadowToast.getTextOfLatestToast());
		search.setText("zzz");
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> activity.getString(R.string.yourSearchGaveNoResults).equals(ShadowToast.getTextOfLatestToast()));
		search.setText("museum");
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> titles(map).contains("Science museum"));
	}

	@Test
	public void navigatesToTheAlertRefreshesMutesAndConfirmsArrival() throws Exception {
		HomeActivity_ home = acceptAlert();
		assertEquals(home.getString(R.string.btnNavigate), text(home, R.id.btnHome1));
		home.findViewById(R.id.btnHome1).performClick();
		final LastLocationActivity_ screen = TestDevice.follow(LastLocationActivity_.class);
		waitForRoute(screen, LAT, LNG);
		assertTrue(titles(screen.map).contains(screen.getString(R.string.alert)));
		assertTrue(text(screen, R.id.instructionsField).startsWith("Head north"));

		TestDevice.moveTo(LAT - 0.001, LNG);
		screen.findViewById(R.id.btnRefresh).performClick();
		waitForRoute(screen, LAT - 0.001, LNG);

		screen.findViewById(R.id.btnSound).performClick();
		assertFalse(screen.getSharedPreferences(LastLocationActivity.NAVIGATION_PREFS_NAME, 0).getBoolean(LastLocationActivity.NAVIGATION_SOUND, true));
		assertEquals(screen.getResources().getDrawable(R.drawable.no_sound).getConstantState(),
				((ImageButton) screen.findViewById(R.id.btnSound)).getDrawable().getConstantState());

		assertEquals(View.GONE, screen.findViewById(R.id.btnArrived).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		TestDevice.moveTo(LAT + 0.001, LNG + 0.0002);
		waitFor(() -> screen.findViewById(R.id.btnArrived).getVisibility() == View.VISIBLE);
		screen.findViewById(R.id.btnArrived).performClick();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		HomeActivity_ homeAgain = Robolectric.buildActivity(HomeActivity_.class).setup().get();
		assertEquals(homeAgain.getString(R.string.btnTasks), text(homeAgain, R.id.btnHome1));
	}

	@Test
	public void navigatesToATaskUntilItsClosePush() throws Exception {
		TestDevice.login("ann@example.com", "secret");
		waitFor(() -> TaskManager_.getInstance_(app()).getTaskById("t1") != null);
		TaskActivity_ taskScreen = Robolectric.buildActivity(TaskActivity_.class, new Intent(app(), TaskActivity_.class)
				.putExtra("task", TaskManager_.getInstance_(app()).getTaskById("t1"))).setup().get();
		taskScreen.findViewById(R.id.btnNavigate).performClick();
		final LastLocationActivity_ screen = TestDevice.follow(LastLocationActivity_.class);
		waitForRoute(screen, LAT, LNG);
		assertTrue(titles(screen.map).contains(screen.getString(R.string.destination)));
		assertTrue(text(screen, R.id.instructionsField).startsWith("Head north"));

		TestDevice.push(StubPush.closeTask(server, "t1"));
		waitFor(() -> screen.getSupportFragmentManager().findFragmentById(android.R.id.content) != null);
		screen.getSupportFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(R.id.buttonMain).performClick();
		waitFor(() -> started(TasksActivity_.class));
	}

	@Test
	public void navigatesToARoutePoint() throws Exception {
		TestDevice.login("ann@example.com", "secret");
		waitFor(() -> TaskManager_.getInstance_(app()).getTaskById("t2") != null);
		RouteActivity_ route = Robolectric.buildActivity(RouteActivity_.class, new Intent(app(), RouteActivity_.class)
				.putExtra("task", TaskManager_.getInstance_(app()).getTaskById("t2"))).setup().get();
		ListView points = (ListView) route.findViewById(R.id.list);
		shadowOf(points).populateItems();
		points.getChildAt(0).findViewById(R.id.btnNavigate).performClick();
		LastLocationActivity_ screen = TestDevice.follow(LastLocationActivity_.class);
		assertEquals("t2", screen.routePointTaskId);
		waitForRoute(screen, LAT, LNG);
		assertEquals("Gate 3 Rd", text(screen, R.id.addressField));
		assertTrue(text(screen, R.id.instructionsField).startsWith("Head south"));
	}

	@Test
	public void dutyAreaScreenShowsAreasAndLinksAndRedrawsOnReload() throws Exception {
		TestDevice.login("ann@example.com", "secret");
		StubDutyArea north = square("North yard", LAT + 0.001);
		north.url = "http://example.com/north";
		TestDevice.push(StubPush.geofences(server, "ann@example.com", north));
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(notifications).size() > 0);
		Intent[] stack = null;
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			if (notification.contentIntent != null && shadowOf(notification.contentIntent).getSavedIntents().length == 2) {
				stack = shadowOf(notification.contentIntent).getSavedIntents();
			}
		}
		final FootprintAreaActivity_ screen = Robolectric.buildActivity(FootprintAreaActivity_.class, stack[1]).setup().get();
		waitFor(() -> screen.map.getCircles().size() == 1 && screen.map.getPolygons().size() == 1
				&& screen.map.getPolygons().get(0).getPoints().get(0).latitude > LAT);

		Point centre = screen.map.getProjection().toScreenLocation(screen.map.getCircles().get(0).getCenter());
		tap(screen.mapFragment.getView(), centre.x, centre.y);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("North yard", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Uri.parse("http://example.com/north"), shadowOf(screen).getNextStartedActivity().getData());

		TestDevice.push(StubPush.geofences(server, "ann@example.com", square("South yard", LAT - 0.001)));
		waitFor(() -> screen.map.getPolygons().size() == 1 && screen.map.getPolygons().get(0).getPoints().get(0).latitude < LAT
				&& screen.map.getCircles().size() == 1 && screen.map.getCircles().get(0).getCenter().latitude < LAT);
	}

	@Test
	public void leavingTheDutyAreaOpensTheExitScreen() throws Exception {
		TestDevice.login("ann@example.com", "secret");
		TestDevice.moveTo(LAT + 0.01, LNG);
		Intent exit = null;
		for (long end = System.currentTimeMillis() + 10000; exit == null && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app()).getNextStartedActivity();
			exit = next != null && "com.dalbedor.frontline.ACTION_EXIT_FOOTPRINT_AREA".equals(next.getAction()) ? next : null;
		}
		assertEquals(ExitingDutyAreaActivity_.class.getName(), app().getPackageManager().resolveActivity(exit, 0).activityInfo.name);
		final ExitingDutyAreaActivity_ screen = Robolectric.buildActivity(ExitingDutyAreaActivity_.class, exit).setup().get();
		waitFor(() -> server.received("/event/log-event").size() > 0);
		assertEquals("exit-area", server.received("/event/log-event").get(0).json.get("event").getAsString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> !"00:00".equals(text(screen, R.id.timerField)) && text(screen, R.id.timerField).startsWith("00:0"));
	}

	@Test
	public void officersNearbyAreCalledAndTextedFromTheirInfoWindows() throws Exception {
		final OfficersNearActivity_ screen = Robolectric.buildActivity(OfficersNearActivity_.class,
				OfficersNearActivity_.intent(app()).get()).setup().get();
		TestDevice.moveTo(LAT, LNG);
		waitFor(() -> screen.map.getMarkers().size() == 7);
		for (Marker marker : screen.map.getMarkers()) {
			assertTrue(Math.abs(marker.getPosition().latitude - LAT) < 0.01 && Math.abs(marker.getPosition().longitude - LNG) < 0.01);
		}
		assertEquals("7 officers within 1KM: 4 armed, 3 medical", text(screen, R.id.agents_info));

		Marker agent = screen.map.getMarkers().get(1);
		Point pin = screen.map.getProjection().toScreenLocation(agent.getPosition());
		tap(screen.mapFragment.getView(), pin.x, pin.y - 10);
		View window = screen.map.getInfoWindow();
		assertTrue(((TextView) window.findViewById(R.id.infoField)).getText().toString().startsWith("2. Alex Miller"));
		for (int id : new int[] {R.id.btnCall, R.id.btnSMS}) {
			View button = window.findViewById(id);
			int x = pin.x - window.getWidth() / 2 + button.getWidth() / 2;
			int y = pin.y - OfficersNearActivity.getPixelsFromDp(screen, 59) - window.getHeight() + button.getHeight() / 2;
			for (View v = button; v != window; v = (View) v.getParent()) {
				x += v.getLeft();
				y += v.getTop();
			}
			tap(screen.findViewById(R.id.mapWrapper), x, y);
		}
		assertEquals(Uri.parse("tel:11111111111"), shadowOf(screen).getNextStartedActivity().getData());
		assertEquals(Uri.parse("sms:11111111111"), shadowOf(screen).getNextStartedActivity().getData());
	}

	private static StubDutyArea square(String description, double latitude) {
		return new StubDutyArea(description, description, StubDutyArea.TYPE_DUTY_ZONE, latitude - 0.0005, LNG - 0.0005,
				latitude - 0.0005, LNG + 0.0005, latitude + 0.0005, LNG + 0.0005, latitude + 0.0005, LNG - 0.0005);
	}

	private static void tap(View view, int x, int y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	private HomeActivity_ acceptAlert() throws Exception {
		TestDevice.login("ann@example.com", "secret");
		TestDevice.push(StubPush.task(server, "a1"));
		TestDevice.follow(AlertActivity_.class).findViewById(R.id.btnAccept).performClick();
		return TestDevice.follow(HomeActivity_.class);
	}

	/** The route drawn from the given start, ending at the screen's destination. */
	private static void waitForRoute(final LastLocationActivity_ screen, final double latitude, final double longitude) throws Exception {
		waitFor(() -> screen.map.getPolylines().size() == 1
				&& Math.abs(screen.map.getPolylines().get(0).getPoints().get(0).latitude - latitude) < 1e-4
				&& Math.abs(screen.map.getPolylines().get(0).getPoints().get(0).longitude - longitude) < 1e-4);
	}

	private static void clickDialogButton(int which) {
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean started(Class<?> type) {
		for (Intent next = shadowOf(app()).getNextStartedActivity(); next != null; next = shadowOf(app()).getNextStartedActivity()) {
			if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
				return true;
			}
		}
		return false;
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static List<String> titles(GoogleMap map) {
		List<String> titles = new ArrayList<String>();
		for (Marker marker : map.getMarkers()) {
			titles.add(marker.getTitle());
		}
		return titles;
	}

	private static List<String> snippets(GoogleMap map) {
		List<String> snippets = new ArrayList<String>();
		for (Marker marker : map.getMarkers()) {
			snippets.add(marker.getSnippet());
		}
		return snippets;
	}

	private static class ActivityLifecycleCallbacksAdapter implements Application.ActivityLifecycleCallbacks {
		@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
		@Override public void onActivityStarted(Activity activity) {}
		@Override public void onActivityResumed(Activity activity) {}
		@Override public void onActivityPaused(Activity activity) {}
		@Override public void onActivityStopped(Activity activity) {}
		@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
		@Override public void onActivityDestroyed(Activity activity) {}
	}
}
