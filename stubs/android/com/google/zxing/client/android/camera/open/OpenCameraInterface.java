// Stand-in for the ZXing Android client's com.google.zxing.client.android.camera.open.OpenCameraInterface
// (with the hasFrontCamera/hasBackCamera checks this project adds): finds and opens cameras through
// android.hardware.Camera's camera info.
package com.google.zxing.client.android.camera.open;

import android.hardware.Camera;

public final class OpenCameraInterface {

	public static final int NO_REQUESTED_CAMERA = -1;

	private OpenCameraInterface() {
	}

	public static boolean hasFrontCamera() {
		return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT) >= 0;
	}

	public static boolean hasBackCamera() {
		return findCamera(Camera.CameraInfo.CAMERA_FACING_BACK) >= 0;
	}

	/**
	 * Opens the requested camera, or with NO_REQUESTED_CAMERA the first back-facing one (camera 0
	 * when none faces back). Null when there is no such camera.
	 */
	public static Camera open(int cameraId) {
		int numCameras = Camera.getNumberOfCameras();
		if (cameraId == NO_REQUESTED_CAMERA) {
			cameraId = Math.max(findCamera(Camera.CameraInfo.CAMERA_FACING_BACK), 0);
		}
		return cameraId < numCameras ? Camera.open(cameraId) : null;
	}

	private static int findCamera(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
			Camera.getCameraInfo(id, info);
			if (info.facing == facing) {
				return id;
			}
		}
		return -1;
	}
}
