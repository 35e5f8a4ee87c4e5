/*
 * Robolectric tests that push alerts, tasks and presence requests from a StubServer to the
 * logged-in phone and follow the screens each one opens. setUp adds alert a1 (slightly north of
 * the device, with HTML text and a phone number), presence p1 and two tasks, logs Ann in, and
 * waits until task t2 reaches TaskManager. Tests then push an item, follow the started activity,
 * click its buttons and wait until the server records the answer. The helpers task and date build
 * task pushes with due times relative to now.
 */
package com.dalbedor.frontline.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalbedor.frontline.R;
import com.dalbedor.frontline.TaskAlarmReceiver_;
import com.dalbedor.frontline.TaskManager_;
import com.dalbedor.frontline.TestDevice;
import com.dalbedor.frontline.entities.AlertManager;
import com.dalbedor.frontline.entities.Task;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubserver.StubAlert;
import stubserver.StubPush;
import stubserver.StubServer;
import stubserver.StubTask;

/** Alerts, tasks and presence requests pushed by the server, and the task alarm, as the phone receives them. */
@RunWith(RobolectricTestRunner.class)
public class IncomingAlertsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		// Placing a1 0.001 degrees north of the device gives the description a distance to show.
		// The phone number backs the call button test.
		StubAlert alert = new StubAlert("a1", StubAlert.TYPE_ALERT, TestDevice.LATITUDE + 0.001, TestDevice.LONGITUDE, "1 Main St", "<p>Fight at the bar</p>");
		alert.phoneNumber = "+441234";
		StubAlert presence = new StubAlert("p1", StubAlert.TYPE_PRESENCE, TestDevice.LATITUDE, TestDevice.LONGITUDE, "2 Gate Rd", "Gate");
		server = TestDevice.start(new StubServer().addUser(TestDevice.ann()).addAlert(alert).addAlert(presence)
				.addTask(new StubTask("t1", "Patrol the yard", "c1", date(10 * 24 * 3600), TestDevice.LATITUDE, TestDevice.LONGITUDE))
				.addTask(new StubTask("t2", "Lock the gate", "c1", null, TestDevice.LATITUDE, TestDevice.LONGITUDE)));
		TestDevice.login("ann@example.com", "secret");
		// Tests start only after t2 is stored locally, so the server's task list has reached the
		// phone.
		TestDevice.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return TaskManager_.getInstance_(app).getTaskById("t2") != null;
			}
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void alertPushShowsCountdownAndAcceptOpensHomeWithTheAlert() throws Exception {
		AlertActivity_ screen = openAlert();
		assertEquals(screen.getString(R.string.alert), text(screen, R.id.header));
		String description = text(screen, R.id.description);
		// The description must start with the distance message and end with a1's address.
		assertTrue(description, description.startsWith(screen.getString(R.string.distanceMessage)) && description.endsWith("1 Main St"));
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		HomeActivity_ home = accept(screen);
		// The full description keeps its HTML as sent. The details screen later loads it into a
		// WebView.
		assertEquals("<p>Fight at the bar</p>", AlertManager.getInstance().getAlert().getFullDescription());
		assertEquals(home.getString(R.string.btnAlertDetails), text(home, R.id.btnHome0));
		assertEquals(home.getString(R.string.btnCancelAlert), text(home, R.id.btnHome3));
	}

	@Test
	public void alertCountdownRunningOutQueuesTimeout() throws Exception {
		// A two-second timeout lets the countdown run out during the test, which makes the phone
		// answer "timeout" and show the timedOut notice.
		server.alert("a1").timeoutSec = 2;
		AlertActivity_ screen = openAlert();
		waitForAnswer("a1", "timeout");
		assertEquals(screen.getString(R.string.timedOut), notice(screen).getView().<TextView>findViewById(R.id.title).getText().toString());
		// A screen destroyed on the way, as when the phone turns, stops following the location.
		ActivityController<AlertActivity_> turned = Robolectric.buildActivity(AlertActivity_.class, screen.getIntent()).setup();
		String description = text(turned.get(), R.id.description);
		turned.pause().stop().destroy();
		TestDevice.moveTo(TestDevice.LATITUDE + 0.01, TestDevice.LONGITUDE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(description, text(turned.get(), R.id.description));
	}

	@Test
	public void alertDetailsShowThePageCallAndCloseOnCloseTaskPush() throws Exception {
		HomeActivity_ home = accept(openAlert());
		home.findViewById(R.id.btnHome0).performClick();
		ActiveAlertActivity_ details = TestDevice.follow(ActiveAlertActivity_.class);
		WebView page = (WebView) details.findViewById(R.id.webView);
		// The details page loads exactly the alert's HTML through loadDataWithBaseURL.
		assertEquals("<p>Fight at the bar</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
		ResolveInfo dialer = new ResolveInfo();
		dialer.activityInfo = new ActivityInfo();
		dialer.activityInfo.packageName = "com.android.dialer";
		dialer.activityInfo.name = "Dialer";
		// Registering a dialer for the tel: URI gives the call intent something to resolve to
		// before the click.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+441234")), dialer);
		details.findViewById(R.id.btnCall).performClick();
		assertEquals(Uri.parse("tel:+441234"), shadowOf(details).getNextStartedActivity().getData());

		TestDevice.push(StubPush.closeTask(server, "a1"));
		Fragment notice = notice(details);
		assertEquals(details.getString(R.string.alertClosed), notice.getView().<TextView>findViewById(R.id.title).getText().toString());
		// Dismissing the alertClosed notice finishes the details screen and clears the current
		// alert.
		notice.getView().findViewById(R.id.buttonMain).performClick();
		assertTrue(details.isFinishing());
		assertNull(AlertManager.getInstance().getAlert());
	}

	@Test
	public void taskPushDueNowIsAcceptedIntoTheTaskScreen() throws Exception {
		// Due 0 seconds from now counts as due at once, so the push opens IncomingTaskActivity.
		server.addAlert(task("p2", "t1", 0));
		TestDevice.push(StubPush.task(server, "p2"));
		IncomingTaskActivity_ screen = TestDevice.follow(IncomingTaskActivity_.class);
		assertEquals(screen.getString(R.string.task), text(screen, R.id.header));
		screen.findViewById(R.id.btnAccept).performClick();
		TaskActivity_ taskScreen = TestDevice.follow(TaskActivity_.class);
		assertEquals("t1", ((Task) taskScreen.getIntent().getParcelableExtra("task")).getId());
		assertNotNull(TaskManager_.getInstance_(app).getTaskById("t1"));
		waitForAnswer("p2", "accept");
		// Accepting sends exactly one task feedback request and leaves no current alert.
		assertEquals(1, server.received("/task/feedback").size());
		assertNull(AlertManager.getInstance().getAlert());
	}

	@Test
	public void taskPushDueLaterIsStoredAndItsAlarmOpensTheScheduledTask() throws Exception {
		// Due one hour ahead, the task is only stored and no screen opens. An alarm is scheduled
		// for it instead.
		server.addAlert(task("p3", "t1", 3600));
		TestDevice.push(StubPush.task(server, "p3"));
		TestDevice.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return TaskManager_.getInstance_(app).getTaskById("t1") != null;
			}
		});
		assertNull(shadowOf(app).getNextStartedActivity());
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// The loop doesn't break, so if several alarms target TaskAlarmReceiver_, the last one
			// is kept.
			if (scheduled.operation != null && new ComponentName(app, TaskAlarmReceiver_.class).equals(shadowOf(scheduled.operation).getSavedIntent().getComponent())) {
				alarm = scheduled;
			}
		}
		// The alarm fires at the stored task's due time, which is down to the second because the
		// date string has no milliseconds.
		assertEquals(TaskManager_.getInstance_(app).getTaskById("t1").getDueDate().getTime(), alarm.getTriggerAtMs());

		// Sending the alarm's PendingIntent directly acts as the alarm going off.
		alarm.operation.send();
		ScheduledTaskActivity_ screen = TestDevice.follow(ScheduledTaskActivity_.class);
		assertEquals("Patrol the yard", text(screen, R.id.description));
		screen.findViewById(R.id.btnAccept).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Accepting the scheduled task starts TaskActivity with t1 and finishes this screen.
		Intent taskScreen = shadowOf(screen).getNextStartedActivity();
		assertEquals(TaskActivity_.class.getName(), taskScreen.getComponent().getClassName());
		assertEquals("t1", ((Task) taskScreen.getParcelableExtra("task")).getId());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void presencePushAcceptedShowsNavigateAndClosePresenceAtHome() throws Exception {
		TestDevice.push(StubPush.task(server, "p1"));
		PresenceActivity_ screen = TestDevice.follow(PresenceActivity_.class);
		assertEquals(screen.getString(R.string.presenceRequired), text(screen, R.id.header));
		screen.findViewById(R.id.btnAccept).performClick();
		waitForAnswer("p1", "accept");
		assertTrue(screen.isFinishing());
		// After acceptance the stored alert's action is 102, and a new home screen shows the
		// navigate and close-route buttons.
		assertEquals(102, AlertManager.getInstance().getAlert().getAction());
		HomeActivity_ home = Robolectric.buildActivity(HomeActivity_.class).setup().get();
		assertEquals(home.getString(R.string.btnNavigate), text(home, R.id.btnHome1));
		assertEquals(home.getString(R.string.btnCloseRoute), text(home, R.id.btnHome3));
	}

	private AlertActivity_ openAlert() throws Exception {
		TestDevice.push(StubPush.task(server, "a1"));
		return TestDevice.follow(AlertActivity_.class);
	}

	private HomeActivity_ accept(AlertActivity_ screen) throws Exception {
		screen.findViewById(R.id.btnAccept).performClick();
		HomeActivity_ home = TestDevice.follow(HomeActivity_.class);
		// The accepted alert becomes AlertManager's current alert before the server records the
		// "accept" answer.
		assertEquals("a1", AlertManager.getInstance().getAlert().getId());
		waitForAnswer("a1", "accept");
		assertTrue(screen.isFinishing());
		return home;
	}

	/** A task push (id) for the server's task, due the given seconds from now. */
	private static StubAlert task(String id, String taskId, int dueInSeconds) {
		StubAlert push = new StubAlert(id, StubAlert.TYPE_TASK, TestDevice.LATITUDE, TestDevice.LONGITUDE, "3 Yard Ln", "Task");
		// refersToTask links the push to the server task by id, and due sets when it is due.
		push.refersToTask = taskId;
		push.due = date(dueInSeconds);
		return push;
	}

	private static String date(int secondsFromNow) {
		// Multiplying by 1000L keeps the millisecond offset in long arithmetic; for example, 3600
		// adds 3,600,000 ms. The " Z" part adds the numeric time zone offset.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + secondsFromNow * 1000L));
	}

	private void waitForAnswer(final String id, final String answer) throws Exception {
		TestDevice.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Comparing with answer first yields false while the server has no answer yet.
				return answer.equals(server.alert(id).answer);
			}
		});
	}

	private static Fragment notice(final FragmentActivity activity) throws Exception {
		TestDevice.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for any fragment in the content area, whatever its type.
				return activity.getSupportFragmentManager().findFragmentById(android.R.id.content) != null;
			}
		});
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
