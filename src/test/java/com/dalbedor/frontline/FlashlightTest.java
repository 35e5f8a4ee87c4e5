/*
 * Each test sets whether the device reports a camera flash, opens FlashlightActivity_, clicks its
 * toggles and checks three things: which toggle alone is checked, the state FlashlightManager_
 * reports, and the flash mode of the Camera the manager holds, read by reflection. Flashing is
 * checked by advancing the main looper's clock.
 */
package com.dalbedor.frontline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.widget.ToggleButton;

import com.dalbedor.frontline.activities.FlashlightActivity_;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The flashlight screen's three toggles drive the camera's torch: on, flashing, off.
 */
@RunWith(RobolectricTestRunner.class)
public class FlashlightTest {

	private final StubServer server = new StubServer();

	@Before
	public void setUp() throws Exception {
		TestDevice.start(server);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private FlashlightActivity_ open(boolean hasFlash) {
		// Set before the activity is built and its toggles clicked.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, hasFlash);
		return Robolectric.buildActivity(FlashlightActivity_.class).setup().get();
	}

	/** True when this toggle is the only one of the three checked. */
	private boolean checked(FlashlightActivity_ activity, int toggle) {
		for (int each : new int[] {R.id.btnFlashlightOn, R.id.btnFlashlightFlashing, R.id.btnFlashlightOff}) {
			// Fails on any toggle whose checked state differs from whether it is the wanted one,
			// so a second checked toggle is enough to return false.
			if (((ToggleButton) activity.findViewById(each)).isChecked() != (each == toggle)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The torch as the device shows it: the flash mode of the camera the app holds, null when it
	 * holds none.
	 */
	private String torch() throws Exception {
		// The field name must match FlashlightManager's own field, or this helper throws.
		Field field = FlashlightManager.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(FlashlightManager_.getInstance_(RuntimeEnvironment.getApplication()));
		return camera == null ? null : camera.getParameters().getFlashMode();
	}

	@Test
	public void theTogglesTurnTheTorchOnFlashingAndOff() throws Exception {
		FlashlightActivity_ activity = open(true);
		assertTrue(checked(activity, R.id.btnFlashlightOff));

		activity.findViewById(R.id.btnFlashlightOn).performClick();
		assertEquals(FlashlightManager.STATE_ON, FlashlightManager_.getInstance_(activity).getState());
		assertTrue(checked(activity, R.id.btnFlashlightOn));
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, torch());

		activity.findViewById(R.id.btnFlashlightFlashing).performClick();
		assertTrue(checked(activity, R.id.btnFlashlightFlashing));
		// Half a second later the mode differs from this one, and a second later it matches again,
		// which fits a change every 500 ms of looper time.
		String lit = torch();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals(lit, torch());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(lit, torch());

		activity.findViewById(R.id.btnFlashlightOff).performClick();
		assertEquals(FlashlightManager.STATE_OFF, FlashlightManager_.getInstance_(activity).getState());
		assertTrue(checked(activity, R.id.btnFlashlightOff));
		// The manager holds no camera once the light is off.
		assertNull(torch());
	}

	@Test
	public void withoutACameraFlashTheLightStaysOff() throws Exception {
		// Without the feature, clicking On leaves the state off and moves the checked toggle back
		// to Off.
		FlashlightActivity_ activity = open(false);
		activity.findViewById(R.id.btnFlashlightOn).performClick();

		assertEquals(FlashlightManager.STATE_OFF, FlashlightManager_.getInstance_(activity).getState());
		assertTrue(checked(activity, R.id.btnFlashlightOff));
		assertNull(torch());
	}
}
