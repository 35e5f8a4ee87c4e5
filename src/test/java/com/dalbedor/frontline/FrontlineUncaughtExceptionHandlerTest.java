package com.dalbedor.frontline;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrontlineUncaughtExceptionHandlerTest {

	@Test
	public void aCrashIsRecordedLoggedAndHandedOn() {
		Application app = RuntimeEnvironment.getApplication();
		final Throwable[] handedOn = new Throwable[1];
		RuntimeException crash = new RuntimeException("boom");
		new FrontlineUncaughtExceptionHandler(app, (thread, e) -> handedOn[0] = e).uncaughtException(Thread.currentThread(), crash);

		assertTrue(app.getSharedPreferences("crash_pref", 0).getBoolean("crash_occured", false));
		assertSame(crash, handedOn[0]);
	}
}
