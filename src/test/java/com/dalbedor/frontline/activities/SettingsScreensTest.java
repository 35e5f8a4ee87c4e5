/*
 * Drives the app's settings-related screens through Robolectric against a StubServer. The server
 * holds one user, one alert about 0.001 degrees north of the test device, and two ERC contacts.
 * setUp logs in through a real LoginActivity_ and keeps that login controller in the background
 * for the duress test. Each test reaches its screen from the resulting home through open, which
 * taps a sidebar row and follows the activity it started. Assertions then read views,
 * SharedPreferences, SettingsManager_ and UserManager_ state, and the requests the stub server
 * recorded; tearDown stops the server after every test.
 */
package com.dalbedor.frontline.activities;

import static com.dalbedor.frontline.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalbedor.frontline.Mandown;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.SettingsManager_;
import com.dalbedor.frontline.TestDevice;
import com.dalbedor.frontline.UserManager_;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubAlert;
import stubserver.StubPush;
import stubserver.StubServer;

/** The sidebar's settings, customize and contacts screens, and the duress PIN screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	/**
	 * Sidebar row positions used by open. They follow the screen order walked in
	 * StartAndLoginTest's sidebar test, where row 1 opens customize, row 3 contacts and row 6
	 * settings.
	 */
	private static final int CUSTOMIZE = 1;
	private static final int CONTACTS = 3;
	private static final int SETTINGS = 6;

	private StubServer server;
	/**
	 * Kept as a controller rather than an activity so the duress test can restart and resume this
	 * same login screen after home logs out.
	 */
	private ActivityController<LoginActivity_> login;
	private HomeActivity_ home;

	@Before
	public void setUp() throws Exception {
		server = TestDevice.start(new StubServer().addUser(TestDevice.ann())
				.addAlert(new StubAlert("a1", StubAlert.TYPE_ALERT, TestDevice.LATITUDE + 0.001, TestDevice.LONGITUDE, "1 Main St", "Fight"))
				.addErcContact("Control room", "+441234567").addErcContact("Night desk", "+449876543"));
		login = Robolectric.buildActivity(LoginActivity_.class).setup();
		home = TestDevice.login(login.get(), "ann@example.com", "secret");
		// The login screen is paused and stopped, as it would be behind home, so the later restart
		// call in the duress test moves it through a valid lifecycle.
		login.pause().stop();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void distanceUnitChangeIsFollowedOnAlertAndMapScreens() throws Exception {
		SettingsActivity_ settings = open(SETTINGS, SettingsActivity_.class);
		// Item 1 of the distance-unit list is the one the later asserts read as feet.
		clickPreference(settings, settings.getString(R.string.distance_pref_title));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

		// The pushed task for alert a1 opens the alert screen. The alert sits 0.001 degrees of
		// latitude north, about 111 m, which the description shows as 364 FT.
		TestDevice.push(StubPush.task(server, "a1"));
		ActivityController<AlertActivity_> alert = controller(AlertActivity_.class);
		assertTrue(text(alert.get().findViewById(R.id.description)).startsWith(alert.get().getString(R.string.distanceMessage) + " 364 FT"));
		// Its sound stops with the screen.
		alert.pause();
		// Built from the intent home would send, so the officers screen reads the same settings
		// the alert screen just used.
		OfficersNearActivity_ officers = Robolectric.buildActivity(OfficersNearActivity_.class,
				OfficersNearActivity_.intent(home).get()).setup().get();
		// 3280 FT is 1000 m expressed in feet, so the officers screen also switches its radius
		// text to the chosen unit.
		assertTrue(text(officers.findViewById(R.id.agents_info)).contains(" within 3280 FT:"));
	}

	@Test
	public void activationSettingsAreHeldBySettingsManager() throws Exception {
		SettingsActivity_ settings = open(SETTINGS, SettingsActivity_.class);
		clickPreference(settings, settings.getString(R.string.activationSettings));
		// The seek bars below are set directly. The asserts expect each stored value to be offset
		// from its bar: strength 80 becomes 0.8, shake length 2 becomes 3, video length 15 becomes
		// 20, and video count 0 becomes 1.
		ActivationSettingsActivity_ screen = TestDevice.follow(ActivationSettingsActivity_.class);
		((SeekBar) screen.findViewById(R.id.seekbarShakeStrendth)).setProgress(80);
		((SeekBar) screen.findViewById(R.id.seekbarShakeLength)).setProgress(2);
		((SeekBar) screen.findViewById(R.id.seekbarVideoLength)).setProgress(15);
		((SeekBar) screen.findViewById(R.id.seekbarVideoCount)).setProgress(0);
		// The shake-to-activate button is tapped before SettingsManager_ is read; the asserts take
		// its values as saved by then.
		screen.findViewById(R.id.btnShakeToActivate).performClick();
		SettingsManager_ settingsManager = SettingsManager_.getInstance_(screen);
		assertEquals(0.8f, settingsManager.getShakeStrength(), 0.001f);
		assertEquals(screen.getString(R.string.shakeStrength) + ": 80", text(screen.findViewById(R.id.shakeStrengthCurrentValue)));
		// A freshly built screen must show progress 80 again, so the bar is restored from the
		// stored 0.8 rather than carried over from the old instance.
		assertEquals(80, ((SeekBar) Robolectric.buildActivity(ActivationSettingsActivity_.class).setup().get()
				.findViewById(R.id.seekbarShakeStrendth)).getProgress());
		assertEquals(3, settingsManager.getShakeLength());
		assertEquals(20, settingsManager.getVideoLength());
		assertEquals(1, settingsManager.getVideoCount());
		assertEquals(screen.getString(R.string.videoLength) + ": 20", text(screen.findViewById(R.id.videoLengthCurrentValue)));
	}

	@Test
	public void manDownSettingsAreSavedAndResetRestoresThreeAndOne() throws Exception {
		SettingsActivity_ settings = open(SETTINGS, SettingsActivity_.class);
		clickPreference(settings, settings.getString(R.string.manDownSettings));
		// A controller is taken so the screen can be paused and resumed. The bars below set
		// sensitivity 7 and non-movement progress 4.
		ActivityController<MandownSettingsActivity_> screen = controller(MandownSettingsActivity_.class);
		((SeekBar) screen.get().findViewById(R.id.sensitivity_seek_bar)).setProgress(7);
		((SeekBar) screen.get().findViewById(R.id.non_movement_seek_bar)).setProgress(4);
		// Progress 4 shows as 5 minutes, one more than the bar, and 5 is also the value stored.
		assertEquals("5", text(screen.get().findViewById(R.id.minutes_non_movement_text_view)));
		// Preferences are read only after pause, the point at which the test expects the screen to
		// have written them.
		screen.pause();
		SharedPreferences mandown = screen.get().getSharedPreferences(Mandown.MANDOWN_PREFERENCES_FILE, 0);
		assertEquals(7, mandown.getInt("sensitivity", 0));
		assertEquals(5, mandown.getInt("minutes", 0));

		// The screen is resumed before Reset so that the second pause writes the restored values,
		// sensitivity 3 and 1 minute.
		screen.resume();
		screen.get().findViewById(R.id.btnReset).performClick();
		screen.pause();
		assertEquals(3, mandown.getInt("sensitivity", 0));
		assertEquals(1, mandown.getInt("minutes", 0));
	}

	@Test
	public void customizedButtonsShowAtHomeAndReachTheServer() throws Exception {
		CustomizeActivity_ screen = open(CUSTOMIZE, CustomizeActivity_.class);
		// Tapping the first home slot and then four button types is expected to fill slots 0 to 3
		// in that order.
		screen.findViewById(R.id.btnHome0).performClick();
		for (int type : new int[] {R.id.btnMap, R.id.btnFlashlight, R.id.btnSettings, R.id.btnActivity}) {
			screen.findViewById(type).performClick();
		}
		// With no network nothing is kept: the server still has the old buttons.
		ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored after the offline attempt.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		screen.findViewById(R.id.btnDone).performClick();
		// Done with no active network must raise the no-data dialog, while the user's local
		// buttons stay at the defaults evidence, tasks, contacts and map.
		waitFor(() -> screen.getString(R.string.noDataConnection).equals(dialogMessage()));
		assertEquals(Arrays.asList("evidence", "tasks", "contacts", "map"), UserManager_.getInstance_(screen).getPrimaryUser().getButtons());
		shadowOf(connectivity).setActiveNetworkInfo(network);
		// With the network back, Done sends the list. The server stores btnActivity as "meeting",
		// and the new home labels its four slots in the chosen order.
		screen.findViewById(R.id.btnDone).performClick();
		HomeActivity_ newHome = TestDevice.follow(HomeActivity_.class);
		assertEquals(Arrays.asList("map", "flashlight", "settings", "meeting"), server.user("ann@example.com").buttons);
		assertEquals(Arrays.asList(newHome.getString(R.string.btnMap), newHome.getString(R.string.btnFlashlight),
				newHome.getString(R.string.btnSettings), newHome.getString(R.string.btnActivity)), Arrays.asList(text(newHome.findViewById(R.id.btnHome0)),
				text(newHome.findViewById(R.id.btnHome1)), text(newHome.findViewById(R.id.btnHome2)), text(newHome.findViewById(R.id.btnHome3))));
	}

	@Test
	public void duressPinScreenOverLoginClosesOnThePin() throws Exception {
		// What a duress cancel at home ends with: the duress logout, then back to the login screen.
		home.logoutDuress();
		// The flag makes the restarted login screen open the duress PIN screen, which follow then
		// picks up from the started intents.
		LoginActivity.setShouldStartDuressPinActivity(true);
		login.restart().resume();
		DuressPinActivity_ pinScreen = TestDevice.follow(DuressPinActivity_.class);
		// Back must not close the PIN screen; in this test it finishes only after the digits 1, 2,
		// 3, 4 and OK.
		pinScreen.onBackPressed();
		assertFalse(pinScreen.isFinishing());
		for (int digit : new int[] {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btnOK}) {
			pinScreen.findViewById(digit).performClick();
		}
		assertTrue(pinScreen.isFinishing());
	}

	@Test
	public void backupIsRequestedOnce() throws Exception {
		ContactsActivity_ screen = open(CONTACTS, ContactsActivity_.class);
		screen.findViewById(R.id.btnRequestBackup).performClick();
		// The backup request counts as done once its one-button dialog appears.
		waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag(BaseActivity.ONE_BUTTON_DIALOG_TAG) != null);
		assertEquals(1, server.received("/user/request-backup").size());
		// A second tap shows a toast instead, and the server count staying at 1 shows no second
		// request was sent.
		screen.findViewById(R.id.btnRequestBackup).performClick();
		assertEquals(screen.getString(R.string.backupAlreadyRequested), ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.received("/user/request-backup").size());
	}

	@Test
	public void ercListLoadsFiltersAndCalls() throws Exception {
		open(CONTACTS, ContactsActivity_.class).findViewById(R.id.btnContact).performClick();
		ERCCallActivity_ screen = TestDevice.follow(ERCCallActivity_.class);
		ListView list = (ListView) screen.findViewById(R.id.list);
		// The two contacts arrive asynchronously, so the list is polled until its adapter holds
		// both.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		((EditText) screen.findViewById(R.id.searchField)).setText("night");
		// "night" matches Night desk by name, and "1234" then matches Control room by its number
		// +441234567, so the filter covers both names and numbers.
		waitFor(() -> list.getAdapter().getCount() == 1);
		((EditText) screen.findViewById(R.id.searchField)).setText("1234");
		waitFor(() -> list.getAdapter().getCount() == 1);
		// populateItems lays out the adapter's rows so getChildAt returns real views.
		shadowOf(list).populateItems();
		assertEquals("Control room", text(list.getChildAt(0).findViewById(R.id.nameField)));

		list.getChildAt(0).findViewById(R.id.btnCall).performClick();
		// With nothing registered for the tel: intent, the app reports that calls are unsupported
		// instead of starting one.
		assertEquals(screen.getString(R.string.phoneCallsNotSupported), dialogMessage());
		ResolveInfo dialer = new ResolveInfo();
		dialer.activityInfo = new ActivityInfo();
		dialer.activityInfo.packageName = "com.android.dialer";
		dialer.activityInfo.name = "Dialer";
		// Registering a dialer for exactly this ACTION_VIEW tel: intent lets the second tap start
		// the call, whose Uri the last assert checks.
		shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+441234567")), dialer);
		list.getChildAt(0).findViewById(R.id.btnCall).performClick();
		assertEquals(Uri.parse("tel:+441234567"), shadowOf(screen).getNextStartedActivity().getData());
	}

	/** Opens the sidebar row's screen from home. */
	private <T extends Activity> T open(int row, Class<T> type) throws Exception {
		ListView sidebar = (ListView) home.findViewById(R.id.sidebar);
		// The shadow's performItemClick fires the sidebar's listener for that row, and follow
		// returns the activity the row started, typed as the caller asked.
		shadowOf(sidebar).performItemClick(row);
		return TestDevice.follow(type);
	}

	private static <T extends Activity> ActivityController<T> controller(Class<T> type) throws Exception {
		// Polls the started-intent queue until an intent names this activity class, then builds
		// the activity from that very intent so its extras reach it. Each getNextStartedActivity
		// call removes an intent, so earlier intents for other classes are dropped. The
		// one-element array lets the lambda hand the match out.
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& next[0].getComponent() != null && next[0].getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, next[0]).setup();
	}

	/** Taps the settings row with this title. */
	private static void clickPreference(SettingsActivity_ settings, String title) {
		ListView list = (ListView) settings.findViewById(android.R.id.list);
		// Every row whose title matches is clicked, not just the first; if nothing matches,
		// nothing is clicked.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.equals(((Preference) list.getAdapter().getItem(i)).getTitle().toString())) {
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
			}
		}
		// Idling the main looper lets the click's dialog or started activity appear before the
		// caller inspects it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String dialogMessage() {
		// Idles first so a dialog posted by a click or background callback is showing before its
		// message is read; it throws if no alert dialog has been shown.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
