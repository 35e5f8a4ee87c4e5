package com.dalbedor.frontline;

import com.dalbedor.frontline.database.DatabaseHelper_;
import com.dalbedor.frontline.entities.AlertManager;
import com.dalbedor.frontline.entities.InstructionSpeaker_;
import com.dalbedor.frontline.webapi.WebAPIHelper_;

import java.lang.reflect.Field;

/**
 * The app's beans are process-wide singletons bound to the first context they see, while
 * Robolectric gives each test a new application. Dropping them before a test makes the app build
 * them again for that test's application.
 */
public final class AppSingletons {

	private AppSingletons() {}

	public static void reset() throws Exception {
		Field database = DatabaseHelper_.class.getDeclaredField("instance_");
		database.setAccessible(true);
		if (database.get(null) != null) {
			((DatabaseHelper_) database.get(null)).close();
		}
		for (Class<?> bean : new Class<?>[] {WebAPIHelper_.class, UserManager_.class, DatabaseHelper_.class,
				AlarmManagerHelper_.class, TaskManager_.class, FeedbackUploadQueue_.class, SoundManager_.class,
				VideoRecorderManager_.class, GetGeofencesQueue_.class, NFCManager_.class, MessageManager_.class,
				GcmHelper_.class, SettingsManager_.class, LocationUpdateHelper_.class, NotifyManager_.class,
				InstructionSpeaker_.class, FlashlightManager_.class, BackgroundSensorEventListener_.class}) {
			clear(bean, "instance_");
		}
		clear(GeofenceManager.class, "thisInstance");
		clear(InactivityManager.class, "thisInstance");
		clear(LocationManager.class, "thisInstance");
		clear(AlertManager.class, "sharedInstance");
	}

	private static void clear(Class<?> type, String name) throws Exception {
		Field instance = type.getDeclaredField(name);
		instance.setAccessible(true);
		instance.set(null, null);
	}
}
