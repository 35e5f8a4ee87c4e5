package com.dalbedor.frontline;

import android.app.Application;

import com.dalbedor.frontline.entities.AuthObject;
import com.dalbedor.frontline.entities.UserData;
import com.dalbedor.frontline.service.InactivityService;
import com.dalbedor.frontline.webapi.WebAPIHelper_;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubDutyArea;
import stubserver.StubServer;
import stubserver.StubTask;
import stubserver.StubUser;

/**
 * The test device with Ann logged in as LoginActivity does it (token, user data, duty areas). Her
 * duty areas are two squares apart, the first with a notification zone inside it; the device starts
 * inside the first square.
 */
final class LoggedInDevice {

	static final String LOGIN = "ann@example.com";
	static final double[] IN_DUTY_AREA = {51.515, -0.105};
	static final double[] IN_SECOND_DUTY_AREA = {51.545, -0.09};
	static final double[] IN_ZONE = {51.507, -0.125};
	static final double[] OUTSIDE = {51.53, -0.12};

	final Application app = RuntimeEnvironment.getApplication();
	final StubServer server = new StubServer();
	final UserData user;

	LoggedInDevice(StubTask... tasks) throws Exception {
		for (StubTask task : tasks) {
			server.addTask(task);
		}
		server.addUser(TestDevice.ann()
				.dutyArea(new StubDutyArea("Centre", "Town centre", StubDutyArea.TYPE_DUTY_ZONE, 51.50, -0.14, 51.52, -0.14, 51.52, -0.10, 51.50, -0.10))
				.dutyArea(new StubDutyArea("Docks", "Harbour", StubDutyArea.TYPE_DUTY_ZONE, 51.54, -0.10, 51.55, -0.10, 51.55, -0.08, 51.54, -0.08))
				.dutyArea(new StubDutyArea("Market", "Market square", StubDutyArea.TYPE_NOTIFICATION, 51.505, -0.13, 51.51, -0.13, 51.51, -0.12, 51.505, -0.12)));
		TestDevice.start(server);
		// The inactivity level and its check's PendingIntent are kept statically by the app.
		InactivityService.setCurrentAlarmLevel(InactivityService.INACTIVITY_LEVEL_NONE);
		Field check = InactivityService.class.getDeclaredField("syncroPendingIntent");
		check.setAccessible(true);
		check.set(null, null);

		WebAPIHelper_ apiHelper = WebAPIHelper_.getInstance_(app);
		AuthObject auth = new AuthObject(LOGIN, "secret", "reg-1");
		apiHelper.setCredentials(auth, true);
		user = apiHelper.login();
		user.setCredentials(auth);
		user.setDutyAreas(apiHelper.getGeofences());
		UserManager_.getInstance_(app).addUser(user);
	}

	void stop() {
		server.stop();
	}
}
