package com.dalbedor.frontline.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dalbedor.frontline.R;
import com.dalbedor.frontline.TestDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestDevice.start(new StubServer().addUser(TestDevice.ann()));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void logsInToHome() throws Exception {
		HomeActivity_ home = TestDevice.login("ann@example.com", "secret");
		assertEquals("Ann Lee", ((TextView) home.findViewById(R.id.userNameField)).getText().toString());
		assertTrue(server.received("/user/geofences").size() > 0);
	}
}
