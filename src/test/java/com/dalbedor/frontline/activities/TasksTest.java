/*
 * Exercises the task list, task detail, route and barcode scanner screens with Robolectric and a
 * StubServer that each test fills with its own tasks. openList and openTask log in and tap through
 * to TasksActivity_ or TaskActivity_. rows and dialog poll until the list reaches a count or a
 * tagged dialog appears. scan feeds a generated QR image into BarcodeScannerActivity_'s camera and
 * hands the scanner's result back to its caller. MediaProvider is registered for the photo taken
 * when a scan point is declined. Results are checked on screen and in the requests and task states
 * the server recorded.
 */
package com.dalbedor.frontline.activities;

import static com.dalbedor.frontline.TestDevice.clickInDialog;
import static com.dalbedor.frontline.TestDevice.follow;
import static com.dalbedor.frontline.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbedor.frontline.R;
import com.dalbedor.frontline.TaskManager_;
import com.dalbedor.frontline.TestDevice;
import com.dalbedor.frontline.entities.Task;
import com.dalbedor.frontline.fragments.CommentFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.Received;
import stubserver.StubPush;
import stubserver.StubServer;
import stubserver.StubTask;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {

	/**
	 * Set by each test, directly or through openList, so that tearDown can stop it.
	 */
	private StubServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	private static StubTask task(String id, String title, int minutesFromNow) {
		// The 60000L factor keeps the offset in long arithmetic. Every task sits 0.001 degrees
		// north of the device and gets the description "<title> please", which the task screen
		// test checks.
		String due = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + minutesFromNow * 60000L));
		StubTask task = new StubTask(id, title, "c1", due, TestDevice.LATITUDE + 0.001, TestDevice.LONGITUDE);
		task.description = title + " please";
		return task;
	}

	private TasksActivity_ openList(StubServer stubServer) throws Exception {
		server = TestDevice.start(stubServer);
		HomeActivity_ home = TestDevice.login("ann@example.com", "secret");
		// The tasks screen is opened through home's button handler rather than the sidebar.
		home.btnTasksOnClick(null);
		return follow(TasksActivity_.class);
	}

	private static Callable<Boolean> rows(final ListView list, final int count) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() == count;
			}
		};
	}

	private static Callable<Boolean> dialog(final FragmentActivity activity, final String tag) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
			}
		};
	}

	@Test
	public void listLoadsWithCountdownsFiltersAndOpensTask() throws Exception {
		server = TestDevice.start(new StubServer().addUser(TestDevice.ann())
				.addTask(task("t1", "Lock up", 30)).addTask(task("t2", "Patrol the park", 90)));
		// Logs in by hand rather than through openList so the final OK on the clients dialog can
		// happen while the test holds the server's monitor.
		LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
		((EditText) login.findViewById(R.id.loginField)).setText("ann@example.com");
		((EditText) login.findViewById(R.id.passwordField)).setText("secret");
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(dialog(login, "set_shift_dialog_tag"));
		clickInDialog(login, "set_shift_dialog_tag", R.id.btnOk);
		final TasksActivity_ tasks;
		// The user opens the list while the tasks are still on their way from the server.
		synchronized (server) {
			clickInDialog(login, "select_clients_dialog_tag", R.id.btnOk);
			follow(HomeActivity_.class).btnTasksOnClick(null);
			tasks = follow(TasksActivity_.class);
			assertEquals(View.VISIBLE, tasks.progressView.getVisibility());
		}
		waitFor(rows(tasks.list, 2));
		assertEquals(View.GONE, tasks.progressView.getVisibility());
		View row = tasks.list.getAdapter().getView(0, null, tasks.list);
		// Row 0 is t1, and its label carries the number 1.
		assertEquals("1. Lock up", ((TextView) row.findViewById(R.id.nameField)).getText().toString());
		// The task was created 30 minutes ahead, and some seconds pass before the row is built, so
		// the countdown may already read 29m.
		assertTrue(((TextView) row.findViewById(R.id.timerField)).getText().toString().matches("(29|30)m"));

		// "park" matches only t2's title, which leaves one row that opens t2's detail screen.
		tasks.searchField.setText("park");
		waitFor(rows(tasks.list, 1));
		tasks.list.getAdapter().getView(0, null, tasks.list).performClick();
		TaskActivity_ task = follow(TaskActivity_.class);
		assertEquals("Patrol the park", task.titleField.getText().toString());
	}

	@Test
	public void declinesTaskFromListWithReason() throws Exception {
		// Ann has two rejection reasons, so the third reason slot is hidden and reason2 holds "Off
		// duty".
		final TasksActivity_ tasks = openList(new StubServer().addUser(TestDevice.ann().taskRejectionReasons("Too far", "Off duty"))
				.addTask(task("t1", "Lock up", 30)));
		waitFor(rows(tasks.list, 1));
		tasks.list.getAdapter().getView(0, null, tasks.list).findViewById(R.id.btnDecline).performClick();
		// button1 confirms the decline and leads on to the reason dialog.
		clickInDialog(tasks, BaseActivity.TWO_BUTTON_DIALOG_TAG, android.R.id.button1);
		android.support.v4.app.DialogFragment reasons = (android.support.v4.app.DialogFragment) tasks.getSupportFragmentManager().findFragmentByTag("reason_choice_dialog_tag");
		assertEquals(View.GONE, reasons.getDialog().findViewById(R.id.reason3).getVisibility());
		reasons.getDialog().findViewById(R.id.reason2).performClick();
		clickInDialog(tasks, "reason_choice_dialog_tag", R.id.btnOk);

		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return StubTask.STATE_CANCELLED.equals(server.task("t1").status);
			}
		});
		// The chosen reason goes as the feedback note. The cancelled task then leaves the list,
		// which shows the no-tasks label.
		assertEquals("Off duty", server.received("/task/feedback").get(0).json.get("note").getAsString());
		waitFor(rows(tasks.list, 0));
		assertEquals(View.VISIBLE, tasks.noTasksLabel.getVisibility());
	}

	private TaskActivity_ openTask(StubServer stubServer) throws Exception {
		TasksActivity_ tasks = openList(stubServer);
		waitFor(rows(tasks.list, 1));
		tasks.list.getAdapter().getView(0, null, tasks.list).performClick();
		return follow(TaskActivity_.class);
	}

	@Test
	public void taskShowsNavigatesAndClosesWithTextReason() throws Exception {
		StubTask lockUp = task("t1", "Lock up", 30);
		// The address's first line must appear in the task's description text.
		lockUp.address = "1 Bank St\nLondon";
		final TaskActivity_ task = openTask(new StubServer().addUser(TestDevice.ann()).addTask(lockUp));
		assertTrue(task.descriptionField.getText().toString().startsWith("Lock up please"));
		assertTrue(task.descriptionField.getText().toString().contains("1 Bank St"));
		assertEquals(View.VISIBLE, task.dateField.getVisibility());
		// Start is hidden for this task, which has no scan points; the route test's task has scan
		// points and uses Start.
		assertEquals(View.GONE, task.btnStart.getVisibility());

		task.btnNavigate.performClick();
		Intent map = shadowOf(task).getNextStartedActivity();
		assertEquals(LastLocationActivity_.class.getName(), map.getComponent().getClassName());
		// The map screen receives the task itself as a parcelable extra.
		assertEquals("t1", ((Task) map.getParcelableExtra("task")).getId());

		task.btnDecline.performClick();
		// button2 backs out: the screen stays open and the task is still held.
		clickInDialog(task, BaseActivity.TWO_BUTTON_DIALOG_TAG, android.R.id.button2);
		assertFalse(task.isFinishing());
		assertEquals(1, TaskManager_.getInstance_(task).getTasks().size());

		task.btnDecline.performClick();
		clickInDialog(task, BaseActivity.TWO_BUTTON_DIALOG_TAG, android.R.id.button1);
		// After confirming, button2 on the second two-button dialog leads to the free-text reason
		// dialog, whose field has id 1001.
		clickInDialog(task, BaseActivity.TWO_BUTTON_DIALOG_TAG, android.R.id.button2);
		android.support.v4.app.DialogFragment reason = (android.support.v4.app.DialogFragment) task.getSupportFragmentManager().findFragmentByTag("text_reason_dialog_tag");
		((EditText) reason.getDialog().findViewById(1001)).setText("Already locked");
		clickInDialog(task, "text_reason_dialog_tag", android.R.id.button1);
		// Closing sends the user home. The server then marks t1 completed and receives status
		// "close" with the typed note.
		follow(HomeActivity_.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return StubTask.STATE_COMPLETED.equals(server.task("t1").status);
			}
		});
		assertEquals("close", server.received("/task/feedback").get(0).json.get("status").getAsString());
		assertEquals("Already locked", server.received("/task/feedback").get(0).json.get("note").getAsString());
	}

	/**
	 * The phone's media provider, as far as a camera app's output needs it: the platform scans a file
	 * Uri given to the camera (the app targets API 19); the content Uri's path is the file's.
	 */
	public static final class MediaProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// The returned content Uri keeps the arg as its path, so the caller can map it back to
			// the file it passed.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, new Uri.Builder().scheme("content").authority("media").path(arg).build());
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The remaining operations do nothing and return null or 0.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** Shows the code to the camera the scanner opened and hands the scanner's result back to the caller. */
	private static void scan(Activity caller, String code) throws Exception {
		final BarcodeScannerActivity_ scanner = follow(BarcodeScannerActivity_.class);
		// The generated frame matches the camera's own preview size.
		Camera.Size size = scanner.camera.getParameters().getPreviewSize();
		// The QR is encoded height by height pixels so its rows fit within the frame's height.
		BitMatrix matrix = new MultiFormatWriter().encode(code, BarcodeFormat.QR_CODE, size.height, size.height);
		// The frame has the camera's 4:2:0 layout: width×height luminance bytes followed by half
		// as many chroma bytes. For example, a 640×480 preview gives 307200 + 153600 = 460800
		// bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// Every byte starts at 255, which makes a white image.
		Arrays.fill(frame, (byte) 255);
		for (int y = 0; y < matrix.getHeight(); y++) {
			for (int x = 0; x < matrix.getWidth(); x++) {
				// Only the luminance plane is written, at y*width+x: 0 for a dark module and 255
				// for a light one.
				frame[y * size.width + x] = matrix.get(x, y) ? 0 : (byte) 255;
			}
		}
		shadowOf(scanner.camera).invokePreviewCallback(frame);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return scanner.isFinishing();
			}
		});
		// The scanner's result is delivered to the caller explicitly, with the scanner's own
		// intent as the request, and the looper is then idled so onActivityResult's effects show.
		shadowOf(caller).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void walksRouteScanningAndDecliningPoints() throws Exception {
		StubTask patrol = task("t1", "Patrol", 60)
				.scanPoint(new StubTask.ScanPoint("P-1", "Gate", TestDevice.LATITUDE, TestDevice.LONGITUDE))
				.scanPoint(new StubTask.ScanPoint("P-2", "Yard", TestDevice.LATITUDE, TestDevice.LONGITUDE));
		TaskActivity_ task = openTask(new StubServer().addUser(TestDevice.ann()).addTask(patrol));
		task.btnStart.performClick();
		final RouteActivity_ route = follow(RouteActivity_.class);
		// Each of the task's two scan points becomes a row of the route list.
		assertEquals(2, route.list.getAdapter().getCount());

		route.list.getAdapter().getView(0, null, route.list).findViewById(R.id.btnStart).performClick();
		scan(route, "P-1");
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Scanning P-1 from row 0 must mark the first scan point done on the server, after
				// which the row's Start button is hidden.
				return server.task("t1").scanTasks.get(0).status == StubTask.ScanPoint.STATUS_DONE;
			}
		});
		assertEquals(View.GONE, route.list.getAdapter().getView(0, null, route.list).findViewById(R.id.btnStart).getVisibility());

		View yard = route.list.getAdapter().getView(1, null, route.list);
		yard.findViewById(R.id.btnStart).performClick();
		// P-9 matches no scan point: the app shows a one-button dialog, which is dismissed, and no
		// second scan request is sent.
		scan(route, "P-9");
		clickInDialog(route, BaseActivity.ONE_BUTTON_DIALOG_TAG, android.R.id.button1);
		assertEquals(1, server.received("/task/scan").size());

		// MediaProvider is registered under the "media" authority before the decline, which starts
		// the camera.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		yard.findViewById(R.id.btnDecline).performClick();
		Intent camera = shadowOf(route).getNextStartedActivityForResult().intent;
		// A JPEG of 8×8 pixels is written to the camera intent's EXTRA_OUTPUT file, as a camera
		// app would write it, and RESULT_OK is returned with no data intent.
		OutputStream photo = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
		photo.close();
		shadowOf(route).receiveResult(camera, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		// The comment fragment appears after the photo; its text and the photo go out with the
		// decline.
		CommentFragment comment = (CommentFragment) route.getSupportFragmentManager().findFragmentByTag("comment_fragment_tag");
		((EditText) comment.getView().findViewById(R.id.commentField)).setText("Gate locked");
		comment.getView().findViewById(R.id.submitComment).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return StubTask.STATE_COMPLETED.equals(server.task("t1").status) && server.received("/task/feedback").size() == 1;
			}
		});
		Received declined = server.received("/task/feedback").get(0);
		// The decline feedback names scan point P-2, carries the comment and has a non-empty
		// multimedia part, and a one-button dialog is left showing on the route screen.
		assertEquals("P-2", declined.json.get("scanId").getAsString());
		assertEquals("Gate locked", declined.json.get("note").getAsString());
		assertTrue(declined.multimedia.length > 0);
		assertTrue(route.getSupportFragmentManager().findFragmentByTag(BaseActivity.ONE_BUTTON_DIALOG_TAG) != null);
	}

	@Test
	public void scansBarcodeFromHome() throws Exception {
		server = TestDevice.start(new StubServer().addUser(TestDevice.ann()));
		HomeActivity_ home = TestDevice.login("ann@example.com", "secret");
		// The home scan button opens the scanner, and its result leads to ScanResultsActivity_,
		// which shows the code and a preview image.
		home.findViewById(R.id.btnScanBarcode).performClick();
		scan(home, "BOX-42");
		ScanResultsActivity_ results = follow(ScanResultsActivity_.class);
		assertEquals("BOX-42", results.barcodeField.getText().toString());
		assertTrue(results.previewImageView.getDrawable() != null);
	}

	@Test
	public void closeTaskPushWhileTaskIsOpen() throws Exception {
		final TaskActivity_ task = openTask(new StubServer().addUser(TestDevice.ann()).addTask(task("t1", "Lock up", 30)));
		// The close-task push puts a notice fragment over the open task, and its main button leads
		// back to the task list, which is now empty.
		TestDevice.push(StubPush.closeTask(server, "t1"));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return task.getSupportFragmentManager().findFragmentById(android.R.id.content) != null;
			}
		});
		View notice = task.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
		assertEquals(task.getString(R.string.taskClosedMessage), ((TextView) notice.findViewById(R.id.textMessage)).getText().toString());
		notice.findViewById(R.id.buttonMain).performClick();
		TasksActivity_ tasks = follow(TasksActivity_.class);
		waitFor(rows(tasks.list, 0));
	}
}
