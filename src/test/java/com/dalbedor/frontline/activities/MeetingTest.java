/*
 * Drives the meeting countdown flow. openTimer logs Ann in and opens the timer screen from sidebar
 * item 5, choose sets the minutes and man-down and moves on to notes, and create submits a note
 * and lands on the active countdown. Each test chains these steps to reach the state it needs.
 * Assertions cover both the screens and what the StubServer recorded for the meeting. The meeting
 * lives in the AlertManager singleton and shake listening in BaseActivity, so tearDown clears both
 * before stopping the server.
 */
package com.dalbedor.frontline.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbedor.frontline.R;
import com.dalbedor.frontline.TestDevice;
import com.dalbedor.frontline.entities.AlertManager;
import com.dalbedor.frontline.entities.Meeting;
import com.dalbedor.frontline.util.SystemUtil;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/**
 * The meeting ("activity") jobs. AlertService counts down on a real Timer, one tick a second; where
 * minutes would pass, the test spends them from the meeting as the ticks do. The sensor listener
 * is instrumented so that its clock is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.dalbedor.frontline.BackgroundSensorEventListener")
public class MeetingTest {

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestDevice.start(new StubServer().addUser(TestDevice.ann()));
	}

	@After
	public void tearDown() {
		// AlertManager and BaseActivity keep static state, so it is reset here; a later test then
		// begins with no meeting and no shake listening.
		AlertManager.getInstance().setMeeting(null);
		BaseActivity.setListeningShake(false);
		server.stop();
	}

	/**
	 * Returns null until a dialog has been shown, so a waitFor polling it keeps trying.
	 */
	private static String dialogMessage() {
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static MeetingTimerActivity_ openTimer() throws Exception {
		HomeActivity_ home = TestDevice.login("ann@example.com", "secret");
		((ListView) home.findViewById(R.id.sidebar)).performItemClick(null, 5, 0);
		return TestDevice.follow(MeetingTimerActivity_.class);
	}

	private static MeetingNotesActivity_ choose(MeetingTimerActivity_ timer, int minutes, boolean manDown) throws Exception {
		// The mins item equals the minutes, so item 2 becomes 120 seconds on the server, as
		// createsMeetingAndCountsDown checks.
		timer.mins.setCurrentItem(minutes);
		timer.manDownToggleButton.setChecked(manDown);
		timer.findViewById(R.id.btnSubmit).performClick();
		return TestDevice.follow(MeetingNotesActivity_.class);
	}

	private static MeetingActiveActivity_ create(MeetingNotesActivity_ notes) throws Exception {
		((EditText) notes.findViewById(R.id.meeting_note)).setText("Visiting Bob");
		notes.findViewById(R.id.btnSubmit).performClick();
		return TestDevice.follow(MeetingActiveActivity_.class);
	}

	private static MeetingActiveActivity_ startMeeting(int minutes, boolean manDown) throws Exception {
		return create(choose(openTimer(), minutes, manDown));
	}

	private static void waitForTimer(MeetingActiveActivity_ active, final String prefix) throws Exception {
		final TextView timer = (TextView) active.findViewById(R.id.timer);
		TestDevice.waitFor(() -> timer.getText().toString().startsWith(prefix));
	}

	/** Enters the PIN on the PIN screen the countdown screen opened, and hands back its result. */
	private static void cancelWithPin(MeetingActiveActivity_ active, String pin) throws Exception {
		active.findViewById(R.id.btnCancelAlert).performClick();
		CancelAlertActivity_ pinScreen = TestDevice.follow(CancelAlertActivity_.class);
		int[] digits = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};
		// Each PIN character picks its button by value; for example, '9' - '0' = 9 picks btn9.
		// Only digit characters are valid.
		for (char digit : pin.toCharArray()) {
			pinScreen.findViewById(digits[digit - '0']).performClick();
		}
		pinScreen.findViewById(R.id.btnOK).performClick();
		assertTrue(pinScreen.isFinishing());
		// The PIN screen's result code is delivered to the countdown screen by hand, together with
		// the PIN screen's intent as the request.
		shadowOf(active).receiveResult(pinScreen.getIntent(), shadowOf(pinScreen).getResultCode(), null);
	}

	/** The alarm: home is brought up from the background and tells the server "activate". */
	private void assertAlarmRaised() throws Exception {
		// The alarm needs all three: home comes forward, the server sees "activate", and the
		// meeting is cleared.
		TestDevice.follow(HomeActivity_.class);
		TestDevice.waitFor(() -> "activate".equals(server.user("ann@example.com").alertAction));
		assertNull(AlertManager.getInstance().getMeeting());
	}

	/**
	 * Sends one accelerometer sample to every registered listener; (0, 0, 9.8) is a device lying
	 * still.
	 */
	private static void accelerate(float x, float y, float z) {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {x, y, z}).build());
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void createsMeetingAndCountsDown() throws Exception {
		MeetingTimerActivity_ timer = openTimer();
		// A choice of zero minutes is refused with a dialog before the notes screen opens.
		timer.mins.setCurrentItem(0);
		timer.findViewById(R.id.btnSubmit).performClick();
		TestDevice.waitFor(() -> timer.getString(R.string.activityTimeIsEmpty).equals(dialogMessage()));
		MeetingNotesActivity_ notes = choose(timer, 2, false);
		// Without notes only a dialog appears, and no meeting reaches the server.
		notes.findViewById(R.id.btnSubmit).performClick();
		TestDevice.waitFor(() -> notes.getString(R.string.youMustEnterNotes).equals(dialogMessage()));
		assertTrue(server.meetings().isEmpty());
		MeetingActiveActivity_ active = create(notes);
		assertEquals(1, server.meetings().size());
		assertEquals(120, server.meetings().get(0).seconds);
		assertEquals("Visiting Bob", server.meetings().get(0).note);
		// Two minutes show as 00:01:5x within the first ten seconds of counting.
		waitForTimer(active, "00:01:5");
		active.findViewById(R.id.btnMeetingHome).performClick();
		HomeActivity_ home = TestDevice.follow(HomeActivity_.class);
		// Home shows the running meeting through the orange animated header and a label with the
		// remaining time.
		assertEquals(R.drawable.header_orange_animation,
				shadowOf(home.findViewById(R.id.btnDangerZone).getBackground()).getCreatedFromResId());
		String label = ((TextView) home.findViewById(R.id.dangerZoneText)).getText().toString();
		assertTrue(label, label.startsWith(home.getString(R.string.activityModeEnabled) + " 01:5"));
	}

	@Test
	public void extendsBy15And60Minutes() throws Exception {
		MeetingActiveActivity_ active = startMeeting(2, false);
		// Extensions add up on the server, 15 then 15 + 60 = 75 minutes. The timer goes from about
		// 2 minutes to 00:16 and then 01:16.
		active.findViewById(R.id.btnAdd15).performClick();
		waitForTimer(active, "00:16:");
		assertEquals(15, server.meetings().get(0).addedMinutes);
		active.findViewById(R.id.btnAdd60).performClick();
		waitForTimer(active, "01:16:");
		assertEquals(75, server.meetings().get(0).addedMinutes);
	}

	@Test
	public void cancelWithPinGoesHome() throws Exception {
		MeetingActiveActivity_ active = startMeeting(2, false);
		// With 1234 the meeting is cancelled on the server and the app returns home.
		cancelWithPin(active, "1234");
		TestDevice.follow(HomeActivity_.class);
		assertTrue(server.meetings().get(0).cancelled);
		assertNull(AlertManager.getInstance().getMeeting());
	}

	@Test
	public void cancelWithDuressPinLogsOutToDuressScreen() throws Exception {
		MeetingActiveActivity_ active = startMeeting(2, false);
		// 9999 also cancels the meeting, but it logs out with the duress flag set, and login then
		// passes on to the duress PIN screen.
		cancelWithPin(active, "9999");
		TestDevice.follow(LoginActivity_.class);
		assertTrue(server.meetings().get(0).cancelled);
		assertTrue(AlertManager.getInstance().isDuressLoggedOut());
		TestDevice.follow(DuressPinActivity_.class);
	}

	@Test
	public void countdownReachingZeroRaisesAlarm() throws Exception {
		MeetingActiveActivity_ active = startMeeting(1, false);
		// Spending 57 of the 60 seconds leaves 3 for the real Timer to count down to zero.
		AlertManager.getInstance().getMeeting().spendTime(57);
		waitForTimer(active, "00:00:00");
		assertAlarmRaised();
	}

	@Test
	public void theWarningBeepPlaysAtFullVolume() {
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// Starting at volume 5 shows that beep itself raises the music stream to its maximum.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		SystemUtil.beep(RuntimeEnvironment.getApplication());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void manDownWithoutMovementRaisesAlarmAndMovementResetsIt() throws Exception {
		startMeeting(5, true);
		Meeting meeting = AlertManager.getInstance().getMeeting();
		// The man-down delay is 60 seconds. Two still samples are followed by 25 seconds spent,
		// then a sideways move of 4 resets the count. The next 50 seconds stay under 60 since the
		// reset, so the meeting is not finished; 10 more reach 60 and raise the alarm.
		assertEquals(60, meeting.getManDownDelay());
		accelerate(0, 0, 9.8f);
		accelerate(0, 0, 9.8f);
		meeting.spendTime(25);
		idleFor(1100);
		accelerate(4, 0, 9.8f);
		meeting.spendTime(50);
		assertFalse(meeting.isFinished());
		meeting.spendTime(10);
		assertAlarmRaised();
	}

	@Test
	public void manDownHitWithoutMovementRaisesAlarm() throws Exception {
		startMeeting(5, true);
		accelerate(0, 0, 9.8f);
		accelerate(0, 0, 9.8f);
		// A jolt below 95% of the sensor's range (39.2) is no hit.
		accelerate(0, 0, 30f);
		accelerate(0, 0, 9.8f);
		// 6.5 seconds after the 30 jolt there is still no alarm, so that jolt counted for nothing.
		idleFor(6500);
		accelerate(0, 0, 9.8f);
		assertFalse(AlertManager.getInstance().getMeeting().isFinished());
		// 39 is above 95% of 39.2, which is 37.24, so it counts as a hit; three seconds later the
		// meeting is not yet finished.
		accelerate(0, 0, 39f);
		accelerate(0, 0, 9.8f);
		idleFor(3000);
		accelerate(0, 0, 9.8f);
		assertFalse(AlertManager.getInstance().getMeeting().isFinished());
		// A sample exactly six seconds after the hit already counts.
		idleFor(3000);
		accelerate(0, 0, 9.8f);
		assertAlarmRaised();
	}
}
