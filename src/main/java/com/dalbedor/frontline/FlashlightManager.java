package com.dalbedor.frontline;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalbedor.frontline.activities.BaseActivity;

import org.androidannotations.annotations.EBean;

/**
 * The camera's torch as a flashlight: off, on, or flashing (during an alarm). One instance for the
 * app, so every screen sees the same state.
 */
@EBean(scope = EBean.Scope.Singleton)
public class FlashlightManager {

	private static final String TAG = "FlashlightManager";
	public static final int STATE_OFF = 1001;
	public static final int STATE_FLASHING = 1002;
	public static final int STATE_ON = 1003;
	/**
	 * Milliseconds the torch stays lit, then dark, while flashing.
	 */
	private static final int FLASH_INTERVAL = 500;

	private Camera camera;
	private int state = STATE_OFF;
	private boolean hasFlash = false;
	private boolean isTorchLit = false;
	private Handler handler = new Handler(Looper.getMainLooper());

	private Runnable flashRunnable = new Runnable() {
		@Override
		public void run() {
			setTorch(!isTorchLit);
			handler.postDelayed(this, FLASH_INTERVAL);
		}
	};

	/**
	 * Called by every screen on resume: a device without a camera flash keeps the light off.
	 */
	public void init(BaseActivity activity) {
		hasFlash = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}

	/**
	 * Called by every screen on pause. A lit or flashing light stays so; only an unused camera is
	 * given back.
	 */
	public void pause() {
		if (state == STATE_OFF) {
			releaseCamera();
		}
	}

	public void turnOn() {
		handler.removeCallbacks(flashRunnable);
		if (openCamera()) {
			setTorch(true);
			state = STATE_ON;
		}
	}

	public void turnFlashingOn() {
		handler.removeCallbacks(flashRunnable);
		if (openCamera()) {
			state = STATE_FLASHING;
			flashRunnable.run();
		}
	}

	public void turnOff() {
		handler.removeCallbacks(flashRunnable);
		if (camera != null) {
			setTorch(false);
		}
		releaseCamera();
		state = STATE_OFF;
	}

	public int getState() {
		return state;
	}

	private boolean openCamera() {
		if (camera == null && hasFlash) {
			try {
				camera = Camera.open();
				camera.startPreview();
			} catch (RuntimeException e) {
				// Another app or screen holds the camera.
				Log.w(TAG, e);
				camera = null;
			}
		}
		return camera != null;
	}

	private void setTorch(boolean lit) {
		Camera.Parameters params = camera.getParameters();
		params.setFlashMode(lit ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(params);
		isTorchLit = lit;
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
