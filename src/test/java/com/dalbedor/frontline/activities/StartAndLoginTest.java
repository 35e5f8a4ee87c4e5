/*
 * Exercises the app from launch through login to home with Robolectric and a StubServer. The
 * server's user Ann also has client c2, and it holds one task due in an hour for c1 and one for
 * c2. logIn drives LoginActivity_ directly: it types credentials, taps login and waits for the
 * shift dialog, a one-button dialog or a started activity. shownMessage then reads and dismisses
 * any error. TestDevice.login is used where a test only needs home, and the recorded server
 * requests show what each login reached.
 */
package com.dalbedor.frontline.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbedor.frontline.R;
import com.dalbedor.frontline.TestDevice;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import stubserver.StubServer;
import stubserver.StubTask;

@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

	private StubServer server;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Both tasks are due one hour from now, formatted with a numeric zone offset so the time
		// parses the same in any zone the test runs in.
		String soon = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 3600000));
		// Ann holds client c2 here, which lets the shift flow choose it and so filter out t1.
		server = TestDevice.start(new StubServer().addUser(TestDevice.ann().client("c2", "Harbour Ltd"))
				.addTask(new StubTask("t1", "Patrol", "c1", soon, TestDevice.LATITUDE, TestDevice.LONGITUDE))
				.addTask(new StubTask("t2", "Gate check", "c2", soon, TestDevice.LATITUDE, TestDevice.LONGITUDE)));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void launcherShowsTheSplashThenLogin() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity_.class);
		MainActivity_ splash = Robolectric.buildActivity(MainActivity_.class, launcher).setup().get();
		// Nothing may be started at 1400 ms, but the login screen must be started by 1500 ms, so
		// the splash delay lies between the two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		assertNull(shadowOf(app).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(splash.isFinishing());
		assertNotNull(TestDevice.follow(LoginActivity_.class).findViewById(R.id.btnLogin));
	}

	@Test
	public void loginErrorsShowTheServersMessageOrNoNetwork() throws Exception {
		assertEquals("Wrong username or password", shownMessage(logIn("ann@example.com", "wrong")));
		// Removing the active network makes the second attempt fail on the device. The single
		// access-token request recorded afterwards is the first, wrong-password attempt.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(app.getString(R.string.noDataConnectionLogin), shownMessage(logIn("ann@example.com", "secret")));
		assertEquals(1, server.received("/user/access-token").size());
	}

	@Test
	public void zeroShiftIsRefusedAndTheChosenClientsAreKept() throws Exception {
		LoginActivity_ login = logIn("ann@example.com", "secret");
		// Setting the hour wheel to 0 and pressing OK must show timeNotNullError and must not move
		// on to client selection.
		DialogFragment shift = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("set_shift_dialog_tag");
		((WheelView) shift.getDialog().findViewById(R.id.hour)).setCurrentItem(0);
		TestDevice.clickInDialog(login, "set_shift_dialog_tag", R.id.btnOk);
		assertEquals(app.getString(R.string.timeNotNullError), shownMessage(login));
		assertNull(login.getSupportFragmentManager().findFragmentByTag("select_clients_dialog_tag"));

		((WheelView) shift.getDialog().findViewById(R.id.hour)).setCurrentItem(3);
		TestDevice.clickInDialog(login, "set_shift_dialog_tag", R.id.btnOk);
		DialogFragment clients = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("select_clients_dialog_tag");
		ListView list = (ListView) clients.getDialog().findViewById(R.id.clientsChecklist);
		// The checklist must show three rows here; tapping row 1 is what stores c2 as the chosen
		// client below.
		assertEquals(3, list.getChildCount());
		list.getChildAt(1).performClick();
		TestDevice.clickInDialog(login, "select_clients_dialog_tag", R.id.btnOk);
		HomeActivity_ home = TestDevice.follow(HomeActivity_.class);
		assertEquals("c2", login.getSharedPreferences("login_prefs", Context.MODE_PRIVATE).getString("login_clients", null));
		long end = login.getSharedPreferences("login_prefs", Context.MODE_PRIVATE).getLong("login_end_shift_time", 0);
		// The saved shift end is now plus 3 hours, or 10,800,000 ms, allowing 5 s for the time the
		// flow took.
		assertEquals(System.currentTimeMillis() + 3 * 3600000, end, 5000);
		// Only t2 belongs to c2, so the tasks badge counts 1, and the first task query carries
		// clients=c2.
		waitForBadge(home, R.id.badgeHome1, "1");
		assertEquals("c2", server.received("/task/data").get(0).query.get("clients"));
	}

	@Test
	public void homeShowsTheUserAndTheirButtons() throws Exception {
		HomeActivity_ home = TestDevice.login("ann@example.com", "secret");
		assertEquals("Ann Lee", text(home, R.id.userNameField));
		assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, text(home, R.id.versionTextView));
		assertEquals("0", text(home, R.id.newMessagesField));
		// This login goes through TestDevice.login and both tasks count, so the badge reads 2, and
		// the four slots keep their default labels.
		waitForBadge(home, R.id.badgeHome1, "2");
		assertEquals("Evidence Tasks Contacts Map", text(home, R.id.btnHome0) + " " + text(home, R.id.btnHome1) + " "
				+ text(home, R.id.btnHome2) + " " + text(home, R.id.btnHome3));
		assertEquals(View.GONE, home.findViewById(R.id.badgeHome0).getVisibility());
	}

	@Test
	public void aUserAlreadyHeldGoesStraightHome() throws Exception {
		TestDevice.login("ann@example.com", "secret");
		// While the user is already held, a wrong password gets the app's own wrongPassword text
		// rather than the server's message. The right password goes home with no shift dialog, and
		// the access-token count staying at 1 shows neither attempt reached the server.
		assertEquals(app.getString(R.string.wrongPassword), shownMessage(logIn("ann@example.com", "wrong")));
		LoginActivity_ again = logIn("ann@example.com", "secret");
		assertNotNull(TestDevice.follow(HomeActivity_.class));
		assertNull(again.getSupportFragmentManager().findFragmentByTag("set_shift_dialog_tag"));
		assertEquals(1, server.received("/user/access-token").size());
	}

	@Test
	public void sidebarRowsOpenTheirScreens() throws Exception {
		HomeActivity_ home = TestDevice.login("ann@example.com", "secret");
		home.findViewById(R.id.btnMenu).performClick();
		// The drawer opens through an animation, so the decor view is drawn to an offscreen canvas
		// 30 times with a 20 ms idle after each, 600 ms in all, before isDrawerOpen is checked.
		Canvas screen = new Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888));
		for (int frame = 0; frame < 30; frame++) {
			home.getWindow().getDecorView().draw(screen);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		ListView sidebar = (ListView) home.findViewById(R.id.sidebar);
		assertTrue(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(sidebar));
		Class<?>[] screens = {HomeActivity_.class, CustomizeActivity_.class, PictureVideoActivity_.class, ContactsActivity_.class,
				TasksActivity_.class, MeetingTimerActivity_.class, SettingsActivity_.class, MapActivity_.class, FlashlightActivity_.class};
		// Each row index must open the class at the same index. The class name is the failure
		// message, and a shown first child of the content view proves the screen laid itself out.
		for (int row = 0; row < screens.length; row++) {
			shadowOf(sidebar).performItemClick(row);
			@SuppressWarnings("unchecked")
			Activity opened = TestDevice.follow((Class<Activity>) screens[row]);
			assertTrue(screens[row].getSimpleName(), ((ViewGroup) opened.findViewById(android.R.id.content)).getChildAt(0).isShown());
		}
	}

	/** A second wake lock request (as a second login makes) before logout leaves nothing held after it. */
	@Test
	public void logoutReleasesTheWakeLockEvenAfterASecondRequest() throws Exception {
		HomeActivity_ home = TestDevice.login("ann@example.com", "secret");
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		assertTrue(first.isHeld());
		// A second acquire, like the one a second login makes, before logout.
		home.mService.aquireWakeLock();
		home.logout();
		assertFalse(first.isHeld());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	private LoginActivity_ logIn(String username, String password) {
		LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
		((EditText) login.findViewById(R.id.loginField)).setText(username);
		((EditText) login.findViewById(R.id.passwordField)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		// The three outcomes waited for cover a new user reaching the shift dialog, a login error,
		// and a user the app already holds going straight home. Any exception from waitFor, a
		// timeout included, is rethrown as AssertionError because this method declares no checked
		// exceptions.
		final LoginActivity_ activity = login;
		try {
			TestDevice.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return activity.getSupportFragmentManager().findFragmentByTag("set_shift_dialog_tag") != null
							|| activity.getSupportFragmentManager().findFragmentByTag(BaseActivity.ONE_BUTTON_DIALOG_TAG) != null
							|| shadowOf(activity.getApplication()).peekNextStartedActivity() != null;
				}
			});
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return login;
	}

	/** The message of the one-button dialog shown, which is then closed with OK. */
	private static String shownMessage(LoginActivity_ login) {
		// Idles before looking up the dialog fragment and again after OK, so the dialog is gone
		// before the next login attempt. It throws if no one-button dialog is present.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag(BaseActivity.ONE_BUTTON_DIALOG_TAG)).getDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void waitForBadge(final Activity home, final int id, final String count) throws Exception {
		TestDevice.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The wait ends only once the badge is visible and shows exactly the expected
				// text; a hidden or different count keeps it polling.
				return home.findViewById(id).isShown() && count.equals(text(home, id));
			}
		});
	}
}
