/*
 * Checks that feedback which could not be uploaded stays in the database and is sent once
 * restoreQueue runs against a reachable server. setUp resets the app singletons, starts a stub
 * server holding one user and one alert, points the API helper at it and logs in, so the queue has
 * a user to send as.
 */
package com.dalbedor.frontline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dalbedor.frontline.database.DatabaseHelper_;
import com.dalbedor.frontline.entities.AuthObject;
import com.dalbedor.frontline.entities.BaseFeedbackObject;
import com.dalbedor.frontline.entities.FeedbackObject;
import com.dalbedor.frontline.entities.UserData;
import com.dalbedor.frontline.webapi.WebAPIHelper;
import com.dalbedor.frontline.webapi.WebAPIHelper_;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubAlert;
import stubserver.StubServer;
import stubserver.StubUser;

@RunWith(RobolectricTestRunner.class)
public class FeedbackUploadQueueTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;
	private WebAPIHelper apiHelper;
	private FeedbackUploadQueue queue;

	@Before
	public void setUp() throws Exception {
		// Reset first, so every bean fetched below is bound to this test's application.
		AppSingletons.reset();
		server = startServer();
		apiHelper = WebAPIHelper_.getInstance_(app);
		apiHelper.setRootUrl(server.url());
		// logged in as LoginActivity does it
		AuthObject credentials = new AuthObject("ann@example.com", "secret", "reg-1");
		apiHelper.setCredentials(credentials, true);
		UserData user = apiHelper.login();
		user.setCredentials(credentials);
		UserManager_.getInstance_(app).addUser(user);
		queue = FeedbackUploadQueue_.getInstance_(app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static StubServer startServer() throws Exception {
		return new StubServer().addUser(new StubUser("u1", "ann@example.com", "secret", "Ann", "Lee").client("c1", "Acme"))
				.addAlert(new StubAlert("a1", StubAlert.TYPE_ALERT, 51.5, -0.12, "1 Main St", "Fight"))
				.start();
	}

	@Test
	public void aFailedUploadIsKeptAndSentByRestoreQueue() throws Exception {
		// With the server down, the first upload attempt must fail.
		server.stop();
		queue.addToQueue(new FeedbackObject("a1", BaseFeedbackObject.STATE_ACCEPT, null, null, 0, "1398947400000"), null);
		final CountDownLatch attempted = new CountDownLatch(1);
		// BackgroundExecutor runs tasks sharing a serial one after another, so this task counts
		// down only after the queue's attempt on the same serial has ended.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "feedbackUpload") {
			@Override
			public void execute() {
				attempted.countDown();
			}
		});
		assertTrue(attempted.await(10, TimeUnit.SECONDS));
		assertEquals(1, stored());

		// A new server may listen on a different URL, so the root URL is set again before
		// restoring.
		server = startServer();
		apiHelper.setRootUrl(server.url());
		queue.restoreQueue();

		// Done only when the server holds exactly one feedback request and the stored row is gone.
		await(() -> server.received("/event/feedback").size() == 1 && stored() == 0);
		assertEquals("accept", server.alert("a1").answer);
	}

	private long stored() {
		try {
			return DatabaseHelper_.getInstance_(app).getFeedbackDao().countOf();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Polls every 20 ms for up to 500 tries, about ten seconds, then asserts once more so that a
	 * timeout fails the test.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}
}
