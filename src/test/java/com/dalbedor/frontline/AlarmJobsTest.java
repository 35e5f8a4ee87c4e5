/*
 * Each test builds a LoggedInDevice, schedules alarms either directly on the helper or by loading
 * tasks, and fires the earliest one with fireNextAlarm, which returns the activity that alarm
 * started. The restart test reads the schedule itself through taskAlarms. tearDown stops whichever
 * session the test built.
 */
package com.dalbedor.frontline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.dalbedor.frontline.activities.HomeActivity;
import com.dalbedor.frontline.activities.HomeActivity_;
import com.dalbedor.frontline.activities.ScheduledTaskActivity_;
import com.dalbedor.frontline.entities.Task;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import stubserver.StubTask;

/**
 * The alarms AlarmManagerHelper sets, fired as the device fires them.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {

	private LoggedInDevice session;

	@After
	public void tearDown() {
		session.stop();
	}

	/**
	 * Fires the earliest alarm, then idles the main looper so the receiver's work runs before the
	 * started activity is read; null if nothing started.
	 */
	private Intent fireNextAlarm() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) session.app.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(getMainLooper()).idle();
		return shadowOf(session.app).getNextStartedActivity();
	}

	@Test
	public void theEndOfShiftAlarmOpensHomeWithTheEndShiftExtras() throws Exception {
		session = new LoggedInDevice();
		// One hour ahead, but the shadow delivers a fired alarm at once without waiting for its
		// time.
		AlarmManagerHelper_.getInstance_(session.app).setEndShiftAlarm(session.app, System.currentTimeMillis() + 3600000);

		Intent home = fireNextAlarm();
		assertEquals(HomeActivity_.class.getName(), home.getComponent().getClassName());
		assertTrue(home.hasExtra("launchHomeActivityFromBg"));
		assertTrue(home.hasExtra(HomeActivity.END_SHIFT_EXTRA));
	}

	@Test
	public void aLoadedTasksAlarmOpensTheScheduledTaskScreen() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH);
		// The task falls due in one hour and the shift ends in two, both written in the same date
		// pattern, so the due time lies before the shift's end.
		session = new LoggedInDevice(new StubTask("t1", "Lock up", "c1", format.format(new Date(System.currentTimeMillis() + 3600000)), 51.51, -0.12));
		session.app.getSharedPreferences("login_prefs", 0).edit()
				.putString("login_end_shift", format.format(new Date(System.currentTimeMillis() + 7200000))).commit();
		TaskManager_.getInstance_(session.app).loadTasksInBackground();
		// The test polls because loading does not return with the alarm already set.
		TestDevice.waitFor(() -> !shadowOf((AlarmManager) session.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());

		Intent scheduled = fireNextAlarm();
		assertEquals(ScheduledTaskActivity_.class.getName(), scheduled.getComponent().getClassName());
		assertEquals("t1", ((Task) scheduled.getParcelableExtra(TaskAlarmReceiver.SCHEDULED_TASK_EXTRA)).getId());
	}

	/** After a restart the helper knows no task ids; setting and cancelling must still reach each task's own alarm. */
	@Test
	public void tasksKeepTheirOwnAlarmsAcrossARestart() throws Exception {
		session = new LoggedInDevice();
		long due = System.currentTimeMillis() + 3600000;
		AlarmManagerHelper before = new AlarmManagerHelper();
		before.setAlarm(session.app, "t1", due);
		before.setAlarm(session.app, "t2", due + 1);
		before.setAlarm(session.app, "t3", due + 2);

		// A new helper knows none of the ids the first one set.
		AlarmManagerHelper restarted = new AlarmManagerHelper();
		restarted.setAlarm(session.app, "t2", due + 1);
		// Setting t2 again replaces its alarm instead of adding a fourth, and t1 and t3 keep their
		// times.
		assertEquals("{t1=" + due + ", t2=" + (due + 1) + ", t3=" + (due + 2) + "}", taskAlarms());
		// Cancelling from the new helper removes only t3's alarm.
		restarted.cancelAlarm(session.app, "t3");
		assertEquals("{t1=" + due + ", t2=" + (due + 1) + "}", taskAlarms());
	}

	/**
	 * Alarms without a task id extra are skipped, and the TreeMap orders the entries so the string
	 * comparison is stable.
	 */
	private String taskAlarms() {
		Map<String, Long> alarms = new TreeMap<String, Long>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) session.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			String taskId = shadowOf(alarm.operation).getSavedIntent().getStringExtra(TaskAlarmReceiver.TASK_ID_EXTRA);
			if (taskId != null) {
				alarms.put(taskId, alarm.getTriggerAtMs());
			}
		}
		return alarms.toString();
	}
}
