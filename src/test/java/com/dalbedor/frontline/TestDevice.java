package com.dalbedor.frontline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.dalbedor.frontline.activities.HomeActivity_;
import com.dalbedor.frontline.activities.LoginActivity_;
import com.dalbedor.frontline.service.AlertService_;
import com.dalbedor.frontline.service.ConnectionStatusService;
import com.dalbedor.frontline.service.GcmIntentService_;
import com.dalbedor.frontline.webapi.GoogleDirectionsClient;
import com.dalbedor.frontline.webapi.GooglePlacesClient;
import com.dalbedor.frontline.webapi.WebAPIHelper_;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.androidannotations.api.rest.RestClientSupport;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;
import stubserver.StubUser;

/**
 * Robolectric as the phone the app was written for (a back and a front camera, an accelerometer,
 * GPS with a fix, sounds that play, its services bound for real), with the stand-in server running
 * and the app pointed at it. Tests and the start both begin here.
 */
public final class TestDevice {

	/** The stand-in server that start() started. */
	public static StubServer server;

	public static final double LATITUDE = 51.5007;
	public static final double LONGITUDE = -0.1246;

	private TestDevice() {}

	/** Ann, PIN 1234, duress PIN 9999, one client, four home buttons. */
	public static StubUser ann() {
		StubUser ann = new StubUser("u1", "ann@example.com", "secret", "Ann", "Lee")
				.client("c1", "City Bank").buttons("evidence", "tasks", "contacts", "map");
		ann.pin = "1234";
		return ann;
	}

	/** Prepares the device and starts the server with the given state; the caller stops it. */
	public static StubServer start(StubServer server) throws Exception {
		AppSingletons.reset();
		Application app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(3600000, 0);
			}
		});
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(accelerometer).setMaximumRange(39.2f); // +-4 g, as phones of the time
		shadowOf(sensors).addSensor(accelerometer);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
		shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_FLASH, true);
		android.location.LocationManager locations = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
		moveTo(LATITUDE, LONGITUDE);
		bindForReal(app, AlertService_.class);
		bindForReal(app, ConnectionStatusService.class);
		TestDevice.server = server.start();
		WebAPIHelper_.getInstance_(app).setRootUrl(server.url());
		((FrontLineApplication) app).apiHelper = WebAPIHelper_.getInstance_(app); // injected before the reset
		return server;
	}

	private static void bindForReal(Application app, Class<? extends android.app.Service> type) {
		Intent intent = new Intent(app, type);
		android.app.Service service = Robolectric.buildService(type, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
	}

	/** A GPS fix at the given place, as the platform's location service delivers it. */
	public static void moveTo(double latitude, double longitude) {
		Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		android.location.LocationManager locations = (android.location.LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).simulateLocation(location);
	}

	/** Runs the main looper until the condition holds, while background work goes on; fails after ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Delivers a GCM push (StubPush) as the phone does: the broadcast reaches GcmBroadcastReceiver,
	 * which starts GcmIntentService_; the service is then run (its worker thread handles the push).
	 */
	public static void push(Intent push) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		Intent service;
		do {
			service = shadowOf(app).getNextStartedService();
			if (service == null) {
				throw new AssertionError("the push started no GcmIntentService_");
			}
		} while (!service.getComponent().getClassName().equals(GcmIntentService_.class.getName()));
		Robolectric.buildService(GcmIntentService_.class, service).create().startCommand(0, 1);
	}

	/** Opens the activity that the app started last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Class<T> type) throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Intent next = shadowOf(app).peekNextStartedActivity();
				if (next != null && next.getComponent() != null && !next.getComponent().getClassName().equals(type.getName())) {
					shadowOf(app).getNextStartedActivity();
					return false;
				}
				return next != null;
			}
		});
		ActivityController<T> controller = Robolectric.buildActivity(type, shadowOf(app).getNextStartedActivity()).create();
		pointGoogleClientsAtServer(controller.get());
		return controller.start().postCreate(null).resume().visible().get();
	}

	/** Points a screen's Google web API clients at the stand-in server, as its @RestService fields allow. */
	public static void pointGoogleClientsAtServer(Activity activity) throws Exception {
		for (Class<?> type = activity.getClass(); type != null; type = type.getSuperclass()) {
			for (java.lang.reflect.Field field : type.getDeclaredFields()) {
				if (field.getType() == GooglePlacesClient.class || field.getType() == GoogleDirectionsClient.class) {
					field.setAccessible(true);
					((RestClientSupport) field.get(activity)).setRestTemplate(server.googleRestTemplate());
				}
			}
		}
	}

	/** Logs in through the login screen (shift of eight hours, first client) and returns the home screen. */
	public static HomeActivity_ login(String username, String password) throws Exception {
		return login(Robolectric.buildActivity(LoginActivity_.class).setup().get(), username, password);
	}

	/** Logs in through the given login screen, as above. */
	public static HomeActivity_ login(final LoginActivity_ login, String username, String password) throws Exception {
		((EditText) login.findViewById(R.id.loginField)).setText(username);
		((EditText) login.findViewById(R.id.passwordField)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		final FragmentActivity activity = login;
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.getSupportFragmentManager().findFragmentByTag("set_shift_dialog_tag") != null;
			}
		});
		clickInDialog(login, "set_shift_dialog_tag", R.id.btnOk);
		clickInDialog(login, "select_clients_dialog_tag", R.id.btnOk);
		return follow(HomeActivity_.class);
	}

	/** Clicks a view in the dialog fragment shown under the tag. */
	public static void clickInDialog(FragmentActivity activity, String tag, int viewId) {
		shadowOf(Looper.getMainLooper()).idle();
		android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		View view = dialog.getDialog().findViewById(viewId);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
