/*
 * Checks the volume-button alert path from login onward, in a logged-in session with no tasks.
 * Login goes through the flashlight screen, and the test then runs the soft-alert service by hand
 * from the intent the app queued. Four rising volume broadcasts must start no screen. The fifth
 * must start the home screen with the background-launch extra set to 1.
 */
package com.dalbedor.frontline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalbedor.frontline.activities.FlashlightActivity_;
import com.dalbedor.frontline.activities.HomeActivity_;
import com.dalbedor.frontline.service.SoftAlertService_;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Login starts SoftAlertService_; five volume presses within two seconds raise the alert.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftAlertTest {

	/**
	 * Set inside the test so that tearDown stops the server the session started.
	 */
	private LoggedInDevice session;

	@After
	public void tearDown() {
		session.stop();
	}

	@Test
	public void fiveVolumePressesAfterLoginRaiseTheAlert() throws Exception {
		session = new LoggedInDevice();
		Robolectric.buildActivity(FlashlightActivity_.class).setup().get().onLogin(session.user);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent start = shadowOf(session.app).getNextStartedService();
		// Started services are queued in order, so entries ahead of the soft-alert one are taken
		// and dropped until the class name matches.
		while (!SoftAlertService_.class.getName().equals(start.getComponent().getClassName())) {
			start = shadowOf(session.app).getNextStartedService();
		}
		// Robolectric only records started services, so the service is built, created and started
		// here with the very intent the app sent.
		Robolectric.buildService(SoftAlertService_.class, start).create().startCommand(0, 1);

		for (int volume = 1; volume <= 4; volume++) {
			press(volume);
		}
		assertNull(shadowOf(session.app).getNextStartedActivity());
		press(5);
		Intent home = shadowOf(session.app).getNextStartedActivity();
		assertEquals(HomeActivity_.class.getName(), home.getComponent().getClassName());
		assertEquals(1, home.getIntExtra("launchHomeActivityFromBg", 0));
	}

	private void press(int volume) {
		session.app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
				.putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", volume - 1)
				.putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", volume));
		// Delivers the broadcast on the main looper so each press is handled before the next one
		// is sent.
		shadowOf(getMainLooper()).idle();
	}
}
