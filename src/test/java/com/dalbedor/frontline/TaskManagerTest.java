/*
 * Checks how the task manager loads tasks through the web API helper from a local server. The
 * server holds five tasks spread over two clients, and one of them is completed. Each test writes
 * the shift end and the chosen clients into the login_prefs preferences, then starts a background
 * load and polls until it finishes. The tests then check both the request the server received and
 * the task list the manager kept.
 */
package com.dalbedor.frontline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Parcel;

import com.dalbedor.frontline.entities.AuthObject;
import com.dalbedor.frontline.entities.Task;
import com.dalbedor.frontline.webapi.WebAPIHelper_;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import stubserver.StubTask;
import stubserver.StubUser;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;
	private TaskManager taskManager;

	@Before
	public void setUp() throws Exception {
		AppSingletons.reset();
		StubTask done = new StubTask("t4", "Done already", "c1", "2014-05-01 10:00:00 +0000", 51.5, -0.12);
		// Marked completed so the first test shows that a finished task is left out, even though
		// it belongs to c1 and is due before the shift ends.
		done.status = StubTask.STATE_COMPLETED;
		StubTask.ScanPoint gate = new StubTask.ScanPoint("P-1", "Gate", 51.5, -0.12);
		gate.guestPicture = "http://127.0.0.1/bob.png";
		gate.guestName = "Bob Day";
		server = new StubServer()
				.addUser(new StubUser("u1", "ann@example.com", "secret", "Ann", "Lee").client("c1", "Acme").client("c2", "Bolt"))
				.addTask(new StubTask("t1", "Lock up", "c1", "2014-05-01 12:30:00 +0000", 51.5, -0.12).scanPoint(gate))
				.addTask(new StubTask("t2", "After the shift", "c1", "2014-05-01 19:00:00 +0000", 51.5, -0.12))
				.addTask(new StubTask("t3", "Other client", "c2", "2014-05-01 11:00:00 +0000", 51.5, -0.12))
				.addTask(new StubTask("t5", "Open up", "c1", "2014-05-01 09:00:00 +0000", 51.5, -0.12))
				.addTask(done)
				.start();
		WebAPIHelper_.getInstance_(app).setRootUrl(server.url());
		WebAPIHelper_.getInstance_(app).setCredentials(new AuthObject("ann@example.com", "secret", "reg-1"), true);
		taskManager = TaskManager_.getInstance_(app);
		// Clears earlier tasks so the results come from this test's load only.
		taskManager.clearTasks();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void loadsTheOpenTasksDueInTheShiftForTheChosenClients() throws Exception {
		// The shift ends at 18:00 and only c1 is chosen. That leaves out t3 (client c2), t2 (due
		// 19:00, after the shift ends) and t4 (completed). What remains is t5 at 09:00 and then t1
		// at 12:30, in due order.
		app.getSharedPreferences("login_prefs", 0).edit().putString("login_end_shift", "2014-05-01 18:00:00 +0000").putString("login_clients", "c1").commit();
		List<Task> tasks = loadTasks();

		// The chosen clients travel in the clients query parameter of the first /task/data
		// request.
		assertEquals("c1", server.received("/task/data").get(0).query.get("clients"));
		assertEquals(2, tasks.size());
		assertEquals("t5", tasks.get(0).getId());
		assertEquals("t1", tasks.get(1).getId());
		// 12:30 stays 12:30 (a 12-hour pattern would read it as 00:30)
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm Z", Locale.ENGLISH).parse("2014-05-01 12:30 +0000"), tasks.get(1).getDueDate());
		assertEquals("Bob Day", tasks.get(1).getRoutePoints().get(0).getGuestName());
		// A task handed to another screen goes through a Parcel and keeps its due date.
		Parcel parcel = Parcel.obtain();
		tasks.get(1).writeToParcel(parcel, 0);
		// Rewinds the read position to 0; otherwise CREATOR would start reading at the end of what
		// was just written.
		parcel.setDataPosition(0);
		assertEquals(tasks.get(1).getDueDate(), Task.CREATOR.createFromParcel(parcel).getDueDate());
		parcel.recycle();
	}

	@Test
	public void noTasksOnTheServerIsAnEmptyList() throws Exception {
		// With no clients stored, the request carries no clients parameter at all. The shift ends
		// at 08:00, before every task's due time, so the list comes back empty.
		app.getSharedPreferences("login_prefs", 0).edit().putString("login_end_shift", "2014-05-01 08:00:00 +0000").remove("login_clients").commit();
		List<Task> tasks = loadTasks();

		assertFalse(server.received("/task/data").get(0).query.containsKey("clients"));
		assertTrue(tasks.isEmpty());
	}

	/**
	 * Starts the load, then alternates idling the main looper with 20 ms sleeps so results posted
	 * back from the background thread get delivered. The 500 rounds allow at least about ten
	 * seconds before the assertion below fails.
	 */
	private List<Task> loadTasks() throws InterruptedException {
		taskManager.loadTasksInBackground();
		for (int i = 0; i < 500 && !taskManager.loadedTasks(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(taskManager.loadedTasks());
		return taskManager.getTasks();
	}
}
