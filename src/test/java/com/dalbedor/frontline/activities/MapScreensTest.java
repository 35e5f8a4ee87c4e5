/*
 * Drives the map-based screens end to end under Robolectric. setUp seeds a StubServer with Ann's
 * square duty area, two tasks, one alert and four places, then logs her in. Each test clicks
 * through from home, a task, a route or a push to reach a screen, and open() builds that screen
 * from the intent the app last started. Map contents, toasts, dialogs and server requests arrive
 * asynchronously, so assertions poll them through waitFor. The helpers all use the one Robolectric
 * application, and the server is stopped after every test.
 */
package com.dalbedor.frontline.activities;

import static com.dalbedor.frontline.TestDevice.LATITUDE;
import static com.dalbedor.frontline.TestDevice.LONGITUDE;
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
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbedor.frontline.MessageManager_;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubAlert;
import stubserver.StubDutyArea;
import stubserver.StubPlace;
import stubserver.StubPush;
import stubserver.StubServer;
import stubserver.StubTask;

/** The live map, navigation, the duty-area and exit screens and officers nearby, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

	private StubServer server;
	private HomeActivity_ home;

	@Before
	public void setUp() throws Exception {
		// The scan point lies 0.002 degrees south of the device, so a route to it begins "Head
		// south", as navigatesToARoutePoint expects; its address is what that screen later shows.
		StubTask.ScanPoint gate = new StubTask.ScanPoint("s1", "Gate", LATITUDE - 0.002, LONGITUDE);
		gate.address = "Gate 3 Rd";
		// Offsets are in degrees from the test position. The live-map test expects the police
		// station (0.005 north) and hospital (0.01 south) to appear and the far police (0.05
		// north) to stay off. The museum (0.1 north) only shows up through a search.
		server = TestDevice.start(new StubServer()
				.addUser(TestDevice.ann().dutyArea(square("Bank square", LATITUDE, 0.002)))
				.addTask(new StubTask("t1", "Patrol gate", "c1", null, LATITUDE + 0.003, LONGITUDE))
				.addTask(new StubTask("t2", "Round", "c1", null, LATITUDE, LONGITUDE).scanPoint(gate))
				.addAlert(new StubAlert("a1", StubAlert.TYPE_ALERT, LATITUDE + 0.001, LONGITUDE, "1 Main St", "Fight"))
				.addPlace(new StubPlace("Police station", "2 High St", LATITUDE + 0.005, LONGITUDE, "police"))
				.addPlace(new StubPlace("City hospital", "9 Low St", LATITUDE - 0.01, LONGITUDE, "hospital"))
				.addPlace(new StubPlace("Far police", "Elsewhere", LATITUDE + 0.05, LONGITUDE, "police"))
				.addPlace(new StubPlace("Science museum", "Exhibition Rd", LATITUDE + 0.1, LONGITUDE, "museum")));
		// Each test starts from this signed-in home screen; some tests replace it later with the
		// home the app brings back.
		home = TestDevice.login("ann@example.com", "secret");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void liveMapShowsLayersFollowsMeAndSearches() throws Exception {
		// btnHome3 only starts the map; open() waits for that start and builds the MapActivity_
		// from its intent.
		home.findViewById(R.id.btnHome3).performClick();
		final MapActivity_ screen = open(MapActivity_.class, null).get();
		final GoogleMap map = screen.map;
		// titles() mixes titles and snippets, so a place name or task title in either one counts.
		waitFor(() -> titles(map).contains("Police station") && titles(map).contains("City hospital") && titles(map).contains("Patrol gate"));
		assertFalse(titles(map).contains("Far police"));
		// The single polygon is Ann's duty-area square from setUp.
		assertEquals(1, map.getPolygons().size());

		// A new fix re-centres the camera, here to 0.001 north, checked to within 1e-6 degrees.
		TestDevice.moveTo(LATITUDE + 0.001, LONGITUDE + 0.001);
		waitFor(() -> Math.abs(map.getCameraPosition().target.latitude - (LATITUDE + 0.001)) < 1e-6);

		// All three layer toggles are switched off, after which no markers or polygons may remain.
		screen.findViewById(R.id.btnEmergency).performClick();
		screen.findViewById(R.id.btnZones).performClick();
		screen.findViewById(R.id.btnTasks).performClick();
		waitFor(() -> map.getMarkers().isEmpty() && map.getPolygons().isEmpty());
		// A second map built from the map button must come up with all four layer flags false, so
		// the switched-off state outlives the first screen.
		screen.btnMapOnClick(null);
		MapActivity_ again = open(MapActivity_.class, null).get();
		waitFor(() -> again.mapLoaded);
		assertFalse(again.isPoliceOn || again.isHospitalsOn || again.isZonesOn || again.isTasksOn);

		EditText search = (EditText) screen.findViewById(R.id.searchField);
		search.setText("mu");
		// One Enter press searches once: its key-up is no second search.
		screen.searchButtonListener.onEditorAction(search, EditorInfo.IME_NULL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		screen.searchButtonListener.onEditorAction(search, EditorInfo.IME_NULL, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// The key-up press adds no toast, so exactly one is counted.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(screen.getString(R.string.pleaseEnterAtLeast3Letters), ShadowToast.getTextOfLatestToast());
		// "zzz" passes the three-letter rule but matches nothing; "museum" then finds the Science
		// museum, which the nearby layers never showed.
		search.setText("zzz");
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> screen.getString(R.string.yourSearchGaveNoResults).equals(ShadowToast.getTextOfLatestToast()));
		search.setText("museum");
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> titles(map).contains("Science museum"));
	}

	@Test
	public void navigatesToTheAlertRefreshesMutesAndConfirmsArrival() throws Exception {
		// The push carries alert a1 from setUp and brings up the AlertActivity_; accepting it
		// returns to a home whose first button reads Navigate.
		TestDevice.push(StubPush.task(server, "a1"));
		ActivityController<AlertActivity_> alert = open(AlertActivity_.class, null);
		alert.get().findViewById(R.id.btnAccept).performClick();
		home = TestDevice.follow(HomeActivity_.class);
		// The finished alert screen goes away, and its sound with it.
		alert.pause().stop().destroy();
		assertEquals(home.getString(R.string.btnNavigate), text(home.findViewById(R.id.btnHome1)));
		home.findViewById(R.id.btnHome1).performClick();
		final LastLocationActivity_ screen = open(LastLocationActivity_.class, null).get();
		// The alert lies 0.001 degrees north of the device, so the route starts at LATITUDE and
		// its first instruction is "Head north".
		waitForRoute(screen, LATITUDE, "Head north");
		assertTrue(titles(screen.map).contains(screen.getString(R.string.alert)));
		// Spoken, street abbreviations are written out and whole words stay as they are.
		screen.speaker.speakInstruction("Take Park Avenue to Mount Pleasant Pl. off Elm Rd");
		assertEquals("Take Park Avenue to Mount Pleasant Place. off Elm Road",
				shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

		// After moving 0.001 south, Refresh redraws the route, and its first point follows the new
		// latitude.
		TestDevice.moveTo(LATITUDE - 0.001, LONGITUDE);
		screen.findViewById(R.id.btnRefresh).performClick();
		waitForRoute(screen, LATITUDE - 0.001, "Head north");

		// Muting is stored in the navigation preferences, where the default is true, and the
		// button switches to the no_sound drawable. The drawables are compared by constant state
		// because two loads of one resource are separate Drawable objects.
		screen.findViewById(R.id.btnSound).performClick();
		assertFalse(screen.getSharedPreferences(LastLocationActivity.NAVIGATION_PREFS_NAME, 0).getBoolean(LastLocationActivity.NAVIGATION_SOUND, true));
		assertEquals(screen.getResources().getDrawable(R.drawable.no_sound).getConstantState(),
				((ImageButton) screen.findViewById(R.id.btnSound)).getDrawable().getConstantState());

		// Arrived starts hidden. It appears only after five seconds of main-looper time and a move
		// to within 0.0002 degrees of the alert at LATITUDE + 0.001.
		assertEquals(View.GONE, screen.findViewById(R.id.btnArrived).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		TestDevice.moveTo(LATITUDE + 0.001, LONGITUDE + 0.0002);
		waitFor(() -> screen.findViewById(R.id.btnArrived).getVisibility() == View.VISIBLE);
		screen.findViewById(R.id.btnArrived).performClick();
		// Confirming the arrival dialog finishes navigation, and a freshly built home shows Tasks
		// on its first button instead of Navigate.
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		HomeActivity_ homeAgain = Robolectric.buildActivity(HomeActivity_.class).setup().get();
		assertEquals(homeAgain.getString(R.string.btnTasks), text(homeAgain.findViewById(R.id.btnHome1)));
	}

	@Test
	public void navigatesToATaskUntilItsClosePush() throws Exception {
		// Tasks load after login in the background, so the test waits until t1 is known before
		// passing it as the "task" extra.
		waitFor(() -> TaskManager_.getInstance_(app()).getTaskById("t1") != null);
		Robolectric.buildActivity(TaskActivity_.class, new Intent(app(), TaskActivity_.class).putExtra("task",
				TaskManager_.getInstance_(app()).getTaskById("t1"))).setup().get().findViewById(R.id.btnNavigate).performClick();
		final LastLocationActivity_ screen = open(LastLocationActivity_.class, null).get();
		waitForRoute(screen, LATITUDE, "Head north");
		// A task destination is marked with the destination string, not the alert string used in
		// the alert test.
		assertTrue(titles(screen.map).contains(screen.getString(R.string.destination)));

		// A close push for t1 during navigation puts a fragment on android.R.id.content; its main
		// button leads to the tasks list.
		TestDevice.push(StubPush.closeTask(server, "t1"));
		waitFor(() -> screen.getSupportFragmentManager().findFragmentById(android.R.id.content) != null);
		screen.getSupportFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(R.id.buttonMain).performClick();
		TestDevice.follow(TasksActivity_.class);
	}

	@Test
	public void navigatesToARoutePoint() throws Exception {
		waitFor(() -> TaskManager_.getInstance_(app()).getTaskById("t2") != null);
		// The route screen lists t2's scan points. populateItems lays the ListView out so that row
		// 0, the Gate point, has a button to click.
		ListView points = (ListView) Robolectric.buildActivity(RouteActivity_.class, new Intent(app(), RouteActivity_.class)
				.putExtra("task", TaskManager_.getInstance_(app()).getTaskById("t2"))).setup().get().findViewById(R.id.list);
		shadowOf(points).populateItems();
		points.getChildAt(0).findViewById(R.id.btnNavigate).performClick();
		LastLocationActivity_ screen = open(LastLocationActivity_.class, null).get();
		// Navigation keeps the owning task id. Because the gate is 0.002 south, the route heads
		// south, and the field shows the point's address.
		assertEquals("t2", screen.routePointTaskId);
		waitForRoute(screen, LATITUDE, "Head south");
		assertEquals("Gate 3 Rd", text(screen.findViewById(R.id.addressField)));
	}

	@Test
	public void dutyAreaScreenShowsAreasAndLinksAndRedrawsOnReload() throws Exception {
		// North yard spans LATITUDE + 0.0005 to + 0.0015, so its first corner is north of
		// LATITUDE; the redraw check below relies on this.
		StubDutyArea north = square("North yard", LATITUDE + 0.001, 0.0005);
		north.url = "http://example.com/north";
		// The geofence push must both post a notification and store a message; that message holds
		// the area name twice, joined by a newline.
		TestDevice.push(StubPush.geofences(server, "ann@example.com", north));
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(notifications).size() > 0);
		// The change is also kept as a message naming the new area.
		MessageManager_ messages = MessageManager_.getInstance_(app());
		waitFor(() -> !messages.getNotDeletedMessages().isEmpty());
		assertEquals("North yard\nNorth yard", messages.getNotDeletedMessages().get(0).getMessage());
		// The area notification is the one whose content intent holds a two-intent back stack. Its
		// second, top intent opens FootprintAreaActivity_.
		Intent[] stack = null;
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			if (notification.contentIntent != null && shadowOf(notification.contentIntent).getSavedIntents().length == 2) {
				stack = shadowOf(notification.contentIntent).getSavedIntents();
			}
		}
		final FootprintAreaActivity_ screen = Robolectric.buildActivity(FootprintAreaActivity_.class, stack[1]).setup().get();
		// One circle and one polygon with its first corner north of LATITUDE show that North yard
		// is drawn, not the Bank square, whose corners start at LATITUDE - 0.002.
		waitFor(() -> screen.map.getCircles().size() == 1 && screen.map.getPolygons().size() == 1
				&& screen.map.getPolygons().get(0).getPoints().get(0).latitude > LATITUDE);

		// The circle's centre is projected to screen pixels and tapped. This opens a dialog naming
		// the area, and its positive button starts a view of the area's url.
		Point centre = screen.map.getProjection().toScreenLocation(screen.map.getCircles().get(0).getCenter());
		tap(screen.mapFragment.getView(), centre.x, centre.y);
		assertEquals("North yard", clickDialogButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(Uri.parse("http://example.com/north"), shadowOf(screen).getNextStartedActivity().getData());

		// South yard's first corner is LATITUDE - 0.0015, and its url has no scheme.
		StubDutyArea south = square("South yard", LATITUDE - 0.001, 0.0005);
		south.url = "www.example.com/south";
		TestDevice.push(StubPush.geofences(server, "ann@example.com", south));
		// A reload replaces the drawn area instead of adding to it: there is still exactly one
		// polygon and one circle, now south of LATITUDE.
		waitFor(() -> screen.map.getPolygons().size() == 1 && screen.map.getPolygons().get(0).getPoints().get(0).latitude < LATITUDE
				&& screen.map.getCircles().size() == 1 && screen.map.getCircles().get(0).getCenter().latitude < LATITUDE);
		// A link that no app opens leaves the screen as it was.
		shadowOf(app()).checkActivities(true);
		centre = screen.map.getProjection().toScreenLocation(screen.map.getCircles().get(0).getCenter());
		tap(screen.mapFragment.getView(), centre.x, centre.y);
		assertEquals("South yard", clickDialogButton(DialogInterface.BUTTON_POSITIVE));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void leavingTheDutyAreaOpensTheExitScreen() throws Exception {
		// 0.01 north is well outside the square's 0.002 half-width, so the exit screen is awaited
		// by its action rather than its class.
		TestDevice.moveTo(LATITUDE + 0.01, LONGITUDE);
		final ExitingDutyAreaActivity_ screen = open(ExitingDutyAreaActivity_.class, "com.dalbedor.frontline.ACTION_EXIT_FOOTPRINT_AREA").get();
		// The action resolves through the package manager to ExitingDutyAreaActivity_.
		assertEquals(ExitingDutyAreaActivity_.class.getName(), app().getPackageManager().resolveActivity(screen.getIntent(), 0).activityInfo.name);
		// Leaving the area is logged to the server as an exit-area event.
		waitFor(() -> server.received("/event/log-event").size() > 0);
		assertEquals("exit-area", server.received("/event/log-event").get(0).json.get("event").getAsString());
		// After two seconds of looper time, the timer field must show a value from 00:01 to 00:09.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> text(screen.findViewById(R.id.timerField)).matches("00:0[1-9]"));
	}

	@Test
	public void officersNearbyAreCalledAndTextedFromTheirInfoWindows() throws Exception {
		// The lifecycle is driven by hand and stops short of visible(), so a location fix can be
		// delivered first; visible() then lays out the map.
		ActivityController<OfficersNearActivity_> controller = Robolectric.buildActivity(OfficersNearActivity_.class,
				OfficersNearActivity_.intent(app()).get()).create().start().postCreate(null).resume();
		final OfficersNearActivity_ screen = controller.get();
		TestDevice.moveTo(LATITUDE, LONGITUDE); // the first fix comes before the map is laid out
		shadowOf(Looper.getMainLooper()).idle();
		controller.visible();
		// Seven officer markers must appear, each within 0.01 degrees of the fix in both axes,
		// along with the summary of 4 armed and 3 medical officers within 1.0 KM.
		waitFor(() -> screen.map.getMarkers().size() == 7);
		for (Marker marker : screen.map.getMarkers()) {
			assertTrue(Math.abs(marker.getPosition().latitude - LATITUDE) < 0.01 && Math.abs(marker.getPosition().longitude - LONGITUDE) < 0.01);
		}
		assertEquals("7 officers within 1.0 KM: 4 armed, 3 medical", text(screen.findViewById(R.id.agents_info)));

		// The info-window buttons are hit by tapping the map wrapper at computed points. The
		// window is centred horizontally on the pin and sits 59 dp plus its own height above it,
		// and the tap aims at the button's centre plus every parent offset up to the window. For
		// example, pin.x 500, window width 300 and button width 100 give x = 500 - 150 + 50 = 400
		// before the offsets.
		Point pin = screen.map.getProjection().toScreenLocation(screen.map.getMarkers().get(1).getPosition());
		screen.map.getMarkers().get(1).showInfoWindow(); // the agents stand at random places, so a tap may meet another pin first
		View window = screen.map.getInfoWindow();
		assertTrue(text(window.findViewById(R.id.infoField)).startsWith("2. Alex Miller"));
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
		// Started activities come back latest first.
		assertEquals(Uri.parse("sms:11111111111"), shadowOf(screen).getNextStartedActivity().getData());
		assertEquals(Uri.parse("tel:11111111111"), shadowOf(screen).getNextStartedActivity().getData());
	}

	/** Opens the screen the app started (by class, or action if given), its Google clients pointed at the server. */
	private <T extends Activity> ActivityController<T> open(Class<T> type, String action) throws Exception {
		// A one-element array lets the lambda keep the intent it matched.
		final Intent[] next = new Intent[1];
		// Each poll takes one started intent off the queue, so intents that don't match are
		// dropped while waiting.
		waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null && (action != null ? action.equals(next[0].getAction())
				: next[0].getComponent() != null && type.getName().equals(next[0].getComponent().getClassName())));
		ActivityController<T> controller = Robolectric.buildActivity(type, next[0]).create();
		// The redirect happens after create, once the activity exists, and before start.
		TestDevice.pointGoogleClientsAtServer(controller.get());
		return controller.start().postCreate(null).resume().visible();
	}

	/** The route drawn from the given start, and the first instruction. */
	private static void waitForRoute(final LastLocationActivity_ screen, final double latitude, String instruction) throws Exception {
		// The route's first point must lie within 1e-4 degrees of the expected start latitude.
		waitFor(() -> screen.map.getPolylines().size() == 1 && Math.abs(screen.map.getPolylines().get(0).getPoints().get(0).latitude - latitude) < 1e-4
				&& text(screen.findViewById(R.id.instructionsField)).startsWith(instruction));
	}

	/** Clicks the button of the dialog shown and returns the dialog's message. */
	private static String clickDialogButton(int which) {
		// Idling first lets the dialog show; idling again after the click lets its handlers run
		// before the message is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(dialog).getMessage().toString();
	}

	/**
	 * The corners go south-west, south-east, north-east, north-west around the centre latitude,
	 * and the description also serves as the name. For example, square(x, LATITUDE + 0.001,
	 * 0.0005) spans LATITUDE + 0.0005 to + 0.0015.
	 */
	private static StubDutyArea square(String description, double latitude, double half) {
		return new StubDutyArea(description, description, StubDutyArea.TYPE_DUTY_ZONE, latitude - half, LONGITUDE - half,
				latitude - half, LONGITUDE + half, latitude + half, LONGITUDE + half, latitude + half, LONGITUDE - half);
	}

	/**
	 * A down and an up at the same point, with zero times, are delivered as one tap.
	 */
	private static void tap(View view, int x, int y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Titles and snippets of the markers on the map. */
	private static List<String> titles(GoogleMap map) {
		// Each marker adds two entries, its title then its snippet, including any null ones.
		List<String> titles = new ArrayList<String>();
		for (Marker marker : map.getMarkers()) {
			titles.add(marker.getTitle());
			titles.add(marker.getSnippet());
		}
		return titles;
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
