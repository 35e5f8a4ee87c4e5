/*
 * Runs evidence capture and closing flows through the real screens, after a login through the UI.
 * The local server holds one live alert, one scheduled alert that refers to a task, and that task.
 * Two shadows make the camera return fixed photo bytes and the recorder leave fixed video bytes at
 * its output path, so tests can compare exactly what the server received. Tests move between
 * screens with open(), which builds the next started activity of the wanted class. arrived() waits
 * until the server has logged the expected number of requests on a path.
 */
package com.dalbedor.frontline.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbedor.frontline.R;
import com.dalbedor.frontline.TaskAlarmReceiver;
import com.dalbedor.frontline.TaskAlarmReceiver_;
import com.dalbedor.frontline.TaskManager;
import com.dalbedor.frontline.TaskManager_;
import com.dalbedor.frontline.TestDevice;
import com.dalbedor.frontline.entities.AlertManager;
import com.dalbedor.frontline.entities.Task;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import stubserver.Received;
import stubserver.StubAlert;
import stubserver.StubPush;
import stubserver.StubServer;
import stubserver.StubTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EvidenceRecordingTest.JpegCamera.class, EvidenceRecordingTest.FileMediaRecorder.class})
public class EvidenceRecordingTest {

	// The exact bytes the camera shadow hands over; the photo test compares the upload against
	// them with assertArrayEquals.
	static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
	// Written to the recorder's output file on stop; the video tests expect these bytes as the
	// uploaded multimedia.
	static final byte[] VIDEO = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};

	/** Robolectric's camera hands an empty picture to the callbacks; this one hands a JPEG, as the phone does. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		@RealObject
		Camera camera;

		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Passes a clone so a callback that alters its array cannot change PHOTO for later
			// comparisons.
			jpeg.onPictureTaken(PHOTO.clone(), camera);
		}
	}

	/** Robolectric's recorder writes no file; this one leaves the recorded video at the output path when stopped. */
	@Implements(MediaRecorder.class)
	public static class FileMediaRecorder extends ShadowMediaRecorder {
		@Implementation
		@Override
		protected void stop() {
			// The base stop runs first so Robolectric's own recorder state is updated. The file is
			// then written at the output path the screen set.
			super.stop();
			try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
				out.write(VIDEO);
			} catch (IOException e) {
				// The IOException is wrapped in an unchecked exception because the overridden stop
				// declares no checked exceptions.
				throw new IllegalStateException(e);
			}
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		// The scheduled alert points at task t1 and is due in 60 minutes, while t1 itself is due
		// in 30.
		StubAlert scheduled = new StubAlert("p1", StubAlert.TYPE_TASK, TestDevice.LATITUDE, TestDevice.LONGITUDE, "3 Yard Ln", "Task");
		scheduled.refersToTask = "t1";
		scheduled.due = in(60);
		// TestDevice.start readies the device and points the API helper at this server. It returns
		// the server so tearDown can stop it.
		server = TestDevice.start(new StubServer().addUser(TestDevice.ann())
				.addAlert(new StubAlert("a1", StubAlert.TYPE_ALERT, TestDevice.LATITUDE, TestDevice.LONGITUDE, "1 Main St", "Fight"))
				.addAlert(scheduled).addTask(new StubTask("t1", "Lock up", "c1", in(30), TestDevice.LATITUDE, TestDevice.LONGITUDE)));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void photoEvidenceWithCommentArrives() throws Exception {
		PictureVideoActivity_ camera = openEvidence();
		camera.findViewById(R.id.btnStartStop).performClick();
		idle();
		camera.findViewById(R.id.btn_ok).performClick();
		idle();
		camera.findViewById(R.id.submitComment).performClick();
		idle();
		// Submitting without a comment is refused: the latest alert dialog must show the
		// pleaseLeaveComment message. A comment is entered and sent only after its positive button
		// is pressed.
		AlertDialog refusal = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(camera.getString(R.string.pleaseLeaveComment), shadowOf(refusal).getMessage().toString());
		refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		comment(camera, "broken window");

		// Exactly one /user/evidence request is awaited, after the refused first submit.
		Received evidence = arrived("/user/evidence", 1);
		assertArrayEquals(PHOTO, evidence.multimedia);
		assertEquals("photo", evidence.json.get("type").getAsString());
		assertEquals("broken window", evidence.json.get("note").getAsString());
		// The latitude comes from the GPS fix that TestDevice.start placed at LATITUDE, compared
		// to within 1e-6 degrees.
		assertEquals(TestDevice.LATITUDE, evidence.json.get("latitude").getAsDouble(), 1e-6);
		// The fileId sent must equal the activity's own fileId.
		assertEquals(camera.fileId, evidence.json.get("fileId").getAsString());
		assertTrue(camera.isFinishing());
	}

	@Test
	public void videoEvidenceArrivesAndTheCameraStaysWhileRecording() throws Exception {
		PictureVideoActivity_ camera = openEvidence();
		// Switches the screen to video mode first, so the start/stop button records video.
		camera.findViewById(R.id.btnVideo).performClick();
		camera.findViewById(R.id.btnStartStop).performClick();
		// Advancing the looper clock by 3 s runs the screen's timer updates, so the capture field
		// reads 00:03.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("00:03", ((TextView) camera.findViewById(R.id.captureField)).getText().toString());
		camera.findViewById(R.id.btnChangeCamera).performClick();
		assertEquals(camera.getString(R.string.cantChangeCameraWhileRecording), ShadowToast.getTextOfLatestToast());
		// Camera 0 is the back camera set up in TestDevice.start, and it is still the last one
		// opened.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		camera.findViewById(R.id.btnStartStop).performClick();
		comment(camera, "fight outside");

		Received evidence = arrived("/user/evidence", 1);
		assertArrayEquals(VIDEO, evidence.multimedia);
		assertEquals("video", evidence.json.get("type").getAsString());
	}

	@Test
	public void closingTheCurrentAlertFromHomeSendsTheVideoAndHomeDropsIt() throws Exception {
		TestDevice.login("ann@example.com", "secret");
		// The push names alert a1, which brings up the alert screen. After it is accepted and
		// paused, home opens and the first /event/feedback request is awaited.
		TestDevice.push(StubPush.task(server, "a1"));
		ActivityController<AlertActivity_> alert = open(AlertActivity_.class);
		alert.get().findViewById(R.id.btnAccept).performClick();
		alert.pause();
		HomeActivity_ home = open(HomeActivity_.class).get();
		arrived("/event/feedback", 1);
		// While an alert is current, the third home button closes it, and confirming the
		// two-button dialog opens the report screen. After the report, the button shows the map
		// label again.
		home.findViewById(R.id.btnHome3).performClick();
		TestDevice.clickInDialog(home, BaseActivity.TWO_BUTTON_DIALOG_TAG, android.R.id.button1);
		AlertReportActivity_ report = open(AlertReportActivity_.class).get();
		record(report, "all calm");

		Received feedback = arrived("/event/feedback", 2);
		assertEquals("close", feedback.json.get("status").getAsString());
		assertEquals("a1", feedback.json.get("pushTaskId").getAsString());
		assertArrayEquals(VIDEO, feedback.multimedia);
		// The report's result is handed back to home by hand, because these activities are built
		// separately and Robolectric does not pass results between them.
		shadowOf(home).receiveResult(report.getIntent(), shadowOf(report).getResultCode(), null);
		assertNull(AlertManager.getInstance().getAlert());
		assertEquals(home.getString(R.string.btnMap), ((TextView) home.findViewById(R.id.btnHome3)).getText().toString());
	}

	@Test
	public void rejectingAnIncomingAlertSendsTheVideoAndClosesTheAlert() throws Exception {
		TestDevice.login("ann@example.com", "secret");
		TestDevice.push(StubPush.task(server, "a1"));
		ActivityController<AlertActivity_> alert = open(AlertActivity_.class);
		alert.get().findViewById(R.id.btnReject).performClick();
		TestDevice.clickInDialog(alert.get(), BaseActivity.TWO_BUTTON_DIALOG_TAG, android.R.id.button1);
		alert.pause();
		AlertReportActivity_ report = open(AlertReportActivity_.class).get();
		// Camera 1 is the front camera, so the report opened for a rejection records with the
		// front camera.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		record(report, "not my area");

		Received feedback = arrived("/event/feedback", 1);
		// The server stores the answer reject on alert a1, while the note and the video arrive in
		// the feedback request.
		assertEquals("reject", server.alert("a1").answer);
		assertEquals("not my area", feedback.json.get("note").getAsString());
		assertArrayEquals(VIDEO, feedback.multimedia);
		shadowOf(alert.get()).receiveResult(report.getIntent(), shadowOf(report).getResultCode(), null);
		assertTrue(alert.get().isFinishing());
	}

	@Test
	public void closingATaskWithVideoFromTheTaskScreenDropsItFromTheList() throws Exception {
		TestDevice.login("ann@example.com", "secret");
		ActivityController<TasksActivity_> list = Robolectric.buildActivity(TasksActivity_.class).setup();
		ListView rows = list.get().list;
		// Waits until the list shows one row, for t1, the only task the server holds.
		TestDevice.waitFor(rowCount(rows, 1));
		rows.getAdapter().getView(0, null, rows).performClick();
		list.pause();
		ActivityController<TaskActivity_> task = open(TaskActivity_.class);
		task.get().findViewById(R.id.btnDecline).performClick();
		TestDevice.clickInDialog(task.get(), BaseActivity.TWO_BUTTON_DIALOG_TAG, android.R.id.button1);
		// The same tag is confirmed a second time, because declining shows a second two-button
		// dialog after the first.
		TestDevice.clickInDialog(task.get(), BaseActivity.TWO_BUTTON_DIALOG_TAG, android.R.id.button1);
		task.pause();
		record(open(CloseTaskActivity_.class).get(), "locked up");

		Received feedback = arrived("/task/feedback", 1);
		assertEquals("t1", feedback.json.get("pushTaskId").getAsString());
		assertArrayEquals(VIDEO, feedback.multimedia);
		assertEquals(StubTask.STATE_COMPLETED, server.task("t1").status);
		// The task screen is resumed after the close and must then be finishing.
		task.resume();
		assertTrue(task.get().isFinishing());
		list.resume();
		// After the list is resumed, waitFor polls its adapter until no rows remain.
		TestDevice.waitFor(rowCount(rows, 0));
	}

	@Test
	public void decliningAScheduledTaskWithVideoDropsItFromTheList() throws Exception {
		TestDevice.login("ann@example.com", "secret");
		// Pushes the scheduled alert p1 and waits until the task manager knows task t1.
		TestDevice.push(StubPush.task(server, "p1"));
		TaskManager tasks = TaskManager_.getInstance_(app);
		TestDevice.waitFor(() -> tasks.getTaskById("t1") != null);
		// Sends the task alarm broadcast for t1 straight to the receiver, which leads to the
		// scheduled task screen opened next.
		app.sendBroadcast(new Intent(app, TaskAlarmReceiver_.class).putExtra(TaskAlarmReceiver.TASK_ID_EXTRA, "t1"));
		ActivityController<ScheduledTaskActivity_> screen = open(ScheduledTaskActivity_.class);
		screen.get().findViewById(R.id.btnReject).performClick();
		TestDevice.clickInDialog(screen.get(), BaseActivity.TWO_BUTTON_DIALOG_TAG, android.R.id.button1);
		screen.pause();
		CloseTaskActivity_ close = open(CloseTaskActivity_.class).get();
		record(close, "off duty");

		Received feedback = arrived("/task/feedback", 1);
		assertEquals("t1", feedback.json.get("pushTaskId").getAsString());
		assertArrayEquals(VIDEO, feedback.multimedia);
		shadowOf(screen.get()).receiveResult(close.getIntent(), shadowOf(close).getResultCode(), null);
		assertTrue(screen.get().isFinishing());
		// After the decline, t1 must no longer be among the manager's tasks.
		for (Task task : tasks.getTasks()) {
			assertNotEquals("t1", task.getId());
		}
	}

	private PictureVideoActivity_ openEvidence() throws Exception {
		// btnHome0 is the first home button; the test user's button list puts evidence first.
		TestDevice.login("ann@example.com", "secret").findViewById(R.id.btnHome0).performClick();
		return open(PictureVideoActivity_.class).get();
	}

	/** Records three seconds of video, stops and sends it with the comment. */
	private static void record(VideoRecorderActivity screen, String text) {
		// The same button starts and then stops recording, with 3 s of looper time in between.
		screen.findViewById(R.id.btnStartStop).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		screen.findViewById(R.id.btnStartStop).performClick();
		comment(screen, text);
	}

	private static void comment(VideoRecorderActivity screen, String text) {
		idle();
		((EditText) screen.findViewById(R.id.commentField)).setText(text);
		screen.findViewById(R.id.submitComment).performClick();
		idle();
	}

	/** The screen the app started last, opened as the system would, with its lifecycle in the test's hands. */
	private <T extends Activity> ActivityController<T> open(Class<T> type) throws Exception {
		// A one-element array lets the lambda keep the intent it took, because a lambda can only
		// capture effectively final locals.
		Intent[] next = new Intent[1];
		// Each poll takes the next started activity off the queue, so intents for other screens
		// started before the wanted one are dropped.
		TestDevice.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
				&& next[0].getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, next[0]).setup();
	}

	/** The last of the requests to the path once there are this many. */
	private Received arrived(String path, int count) throws Exception {
		// Waits for the exact count of requests on the path, then returns the last of them.
		TestDevice.waitFor(() -> server.received(path).size() == count);
		return server.received(path).get(count - 1);
	}

	// Built as a Callable so that waitFor re-reads the adapter's count on each poll.
	private static Callable<Boolean> rowCount(ListView list, int count) {
		return () -> list.getAdapter().getCount() == count;
	}

	private static String in(int minutes) {
		// The product minutes * 60000L is computed as a long, and the zone offset in the pattern
		// keeps the instant unambiguous when the server parses it.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + minutes * 60000L));
	}

	private static void idle() {
		// Runs everything already queued on the main looper without advancing its clock, so tasks
		// posted with a delay stay pending.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
