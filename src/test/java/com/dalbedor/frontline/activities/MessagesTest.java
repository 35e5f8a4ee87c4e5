/*
 * Exercises pushed messages end to end. Each push goes through TestDevice, and the test waits for
 * home's unread counter to reach the expected value. The list, message and notification screens
 * are then driven with clicks, swipes and search text. Reading a message is checked on both sides:
 * the server's /gcm/report requests and the local MessageManager count.
 */
package com.dalbedor.frontline.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbedor.frontline.R;
import com.dalbedor.frontline.TestDevice;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubPush;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	private StubServer server;
	private HomeActivity_ home;

	@Before
	public void setUp() throws Exception {
		server = TestDevice.start(new StubServer().addUser(TestDevice.ann()));
		home = TestDevice.login("ann@example.com", "secret");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * unread is the expected total, not the increase. Waiting on home's counter makes each push
	 * land before the next step.
	 */
	private void push(String id, String title, String body, final int unread) throws Exception {
		TestDevice.push(StubPush.message(id, title, body));
		final TextView count = (TextView) home.findViewById(R.id.newMessagesField);
		TestDevice.waitFor(() -> count.getText().toString().equals(String.valueOf(unread)));
	}

	private MessagesActivity_ openList() throws Exception {
		home.findViewById(R.id.btnBell).performClick();
		return TestDevice.follow(MessagesActivity_.class);
	}

	private static String row(MessagesActivity_ messages, int position) {
		// The nameField shows the row's state string (unread, read or Deleted), not the message
		// title.
		return ((TextView) messages.list.getChildAt(position).findViewById(R.id.nameField)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void resume(Activity activity) {
		// Replays pause and resume and then idles, so screens that refresh on resume pick up
		// changes made elsewhere.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
		idle();
	}

	/** The report goes out in the background, and the message is marked read after it. */
	private void readReported() throws Exception {
		TestDevice.waitFor(() -> server.received("/gcm/report").size() == 1 && home.messageManager.getNumberOfMessages() == 0);
	}

	private static void swipe(ListView list, int position) {
		View row = list.getChildAt(position);
		// The swipe runs across the row's vertical middle from x = 10 to width - 10. It is four
		// events 20 ms apart: down, two moves, up.
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		float[] xs = {10, 40, 120, list.getWidth() - 10};
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, action, xs[i], y, 0));
		}
		idle();
	}

	private static void search(final MessagesActivity_ messages, String text, final int rows) throws Exception {
		messages.searchField.setText(text);
		// Search filtering completes later, so the adapter count is polled.
		TestDevice.waitFor(() -> messages.list.getAdapter().getCount() == rows);
	}

	@Test
	public void pushStoresNotifiesAndCountsUnread() throws Exception {
		push("m1", "Gate code", "The code is 4711", 1);
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// One push posts exactly one notification, whose text is the message title.
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		assertEquals("Gate code", shadowOf(notifications).getAllNotifications().get(0).extras
				.getCharSequence(Notification.EXTRA_TEXT).toString());
		MessagesActivity_ messages = openList();
		assertEquals(1, messages.list.getAdapter().getCount());
		assertEquals(messages.getString(R.string.unread_message), row(messages, 0));
	}

	@Test
	public void openingMessageReportsItRead() throws Exception {
		push("m1", "Gate code", "The code is 4711", 1);
		MessagesActivity_ messages = openList();
		messages.list.performItemClick(messages.list.getChildAt(0), 0, 0);
		MessageActivity_ message = TestDevice.follow(MessageActivity_.class);
		assertEquals("Gate code", message.titleField.getText().toString());
		assertEquals("The code is 4711", message.descriptionField.getText().toString());
		readReported();
		assertEquals("m1", server.received("/gcm/report").get(0).json.get("id").getAsString());
		resume(messages);
		assertEquals(messages.getString(R.string.read_message), row(messages, 0));
		resume(home);
		assertEquals("0", ((TextView) home.findViewById(R.id.newMessagesField)).getText().toString());
	}

	@Test
	public void notificationOpensMessage() throws Exception {
		push("m1", "Gate code", "The code is 4711", 1);
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
		MessageActivity_ message = TestDevice.follow(MessageActivity_.class);
		assertEquals("Gate code", message.titleField.getText().toString());
		readReported();
		resume(home);
		assertEquals("0", ((TextView) home.findViewById(R.id.newMessagesField)).getText().toString());
	}

	@Test
	public void swipeArchivesThenDeletes() throws Exception {
		push("m1", "Gate code", "The code is 4711", 1);
		push("m2", "Shift change", "Report to Bob", 2);
		MessagesActivity_ messages = openList();
		// The first swipe marks the row Deleted with an Undo button, and Undo restores it as
		// unread. Two more swipes mark it again and then remove it, leaving one row.
		swipe(messages.list, 0);
		assertEquals(messages.getString(R.string.Deleted), row(messages, 0));
		messages.list.getChildAt(0).findViewById(R.id.btnUndo).performClick();
		idle();
		assertEquals(messages.getString(R.string.unread_message), row(messages, 0));
		swipe(messages.list, 0);
		swipe(messages.list, 0);
		assertEquals(1, messages.list.getAdapter().getCount());
		// Deleted for good: a search matching its title leaves it out.
		search(messages, "gate", 0);
		search(messages, "bob", 1);
		search(messages, "shift", 1);
		// The other one is archived, then the screen is left: deleted too.
		swipe(messages.list, 0);
		messages.onBackPressed();
		// With m1 and m2 gone, the new push makes the unread count 1, and the reopened list holds
		// only Lunch.
		push("m3", "Lunch", "At noon", 1);
		messages = openList();
		assertEquals(1, messages.list.getAdapter().getCount());
		messages.list.performItemClick(messages.list.getChildAt(0), 0, 0);
		assertEquals("Lunch", TestDevice.follow(MessageActivity_.class).titleField.getText().toString());
	}
}
