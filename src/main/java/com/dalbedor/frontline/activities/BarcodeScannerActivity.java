/*
 * Runs a barcode scan screen. onResume opens the camera and hooks preview frames, the preview
 * starts once both the camera and the surface exist, and onPause releases the camera. Each preview
 * frame goes to decode on a background thread unless a decode is already running, guarded by the
 * decoding flag. A successful decode saves the frame as a grey JPEG and hands the text, format and
 * image Uri to onDecoded on the UI thread, which finishes with RESULT_OK; a frame without a code
 * clears the flag so the next one is tried.
 */
package com.dalbedor.frontline.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.open.OpenCameraInterface;
import com.google.zxing.common.HybridBinarizer;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.util.SystemUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Scans a barcode with the back camera. Preview frames are decoded one at a time; the first code
 * found is returned with RESULT_OK, its format and the frame saved as an image.
 */
@EActivity(R.layout.capture)
public class BarcodeScannerActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static final String TAG = "BarcodeScannerActivity";
	/**
	 * Keys of the result extras set in onDecoded.
	 */
	public static final String BARCODE_TEXT_EXTRA = "BarcodeTextExtra";
	public static final String BARCODE_FORMAT_EXTRA = "BarcodeFormatExtra";
	public static final String BARCODE_IMAGE_URI_EXTRA = "BarcodeImageURIExtra";

	@ViewById(R.id.preview_view)
	SurfaceView previewView;

	Camera camera;
	private Camera.Size previewSize;
	/**
	 * Tracks the surface lifetime: onResume starts the preview only if the surface already exists,
	 * otherwise surfaceCreated starts it.
	 */
	private boolean hasSurface = false;
	/**
	 * True while a frame is decoded; frames arriving meanwhile are skipped.
	 */
	private volatile boolean decoding = false;
	/**
	 * One reader serves every frame; the decoding flag keeps it to one frame at a time, and it is
	 * reset after each attempt.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();

	@Click(R.id.btnBack)
	protected void btnBackOnClick(View v) {
		onBackPressed();
	}

	@AfterViews
	protected void initPreview() {
		previewView.getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// A failed open leaves camera null, which the check below handles.
			camera = OpenCameraInterface.open(OpenCameraInterface.NO_REQUESTED_CAMERA);
		} catch (RuntimeException e) {
			// The camera is held elsewhere, e.g. by the lit flashlight.
			Log.w(TAG, e);
		}

		if (camera == null) {
			// The dialog is not cancelable and its button finishes the activity, so the screen
			// cannot stay open without a camera.
			showOneButtonDialog(getString(R.string.error), getString(R.string.error_initializing_camera), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			}, false);
			return;
		}

		// Frame size is read once here; decode uses it as the dimensions of each luminance buffer.
		previewSize = camera.getParameters().getPreviewSize();
		// Rotates the displayed preview 90 degrees in portrait; the frames passed to
		// onPreviewFrame keep the sensor orientation.
		camera.setDisplayOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 90 : 0);
		camera.setPreviewCallback(this);
		if (hasSurface) {
			startPreview(previewView.getHolder());
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is cleared before stopping and releasing, so no frame is delivered for
			// a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		startPreview(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	private void startPreview(SurfaceHolder holder) {
		if (camera != null) {
			try {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			} catch (IOException e) {
				Log.w(TAG, e);
			}
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// After a success the flag is never cleared, so no further frame is decoded before finish
		// takes effect.
		if (!decoding) {
			decoding = true;
			decode(data, previewSize.width, previewSize.height);
		}
	}

	/**
	 * Decodes the frame's luminance (the Y plane of the NV21 preview data).
	 */
	@Background
	protected void decode(byte[] data, int width, int height) {
		try {
			// The crop covers the whole frame, from (0,0) across width by height, without a
			// horizontal flip.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			// An exception from saveImage or onDecoded also lands in the catch below and clears
			// the flag, just like a frame with no code.
			onDecoded(result, saveImage(source));
		} catch (Exception e) {
			// No code in this frame: the next one is tried.
			decoding = false;
		} finally {
			// Runs after success and failure alike, so the shared reader starts each frame without
			// leftover state.
			reader.reset();
		}
	}

	/**
	 * Saves the frame as a grey JPEG in the work directory. The Uri is returned even if writing
	 * failed.
	 */
	private Uri saveImage(PlanarYUVLuminanceSource source) {
		int width = source.getWidth();
		int height = source.getHeight();
		byte[] luminance = source.getMatrix();
		int[] pixels = new int[width * height];

		for (int i = 0; i < pixels.length; i++) {
			// Copies each grey level into red, green and blue with full alpha: a luminance byte
			// 0x80 gives 0xFF808080, and byte -1 becomes 255 through the & 0xFF, giving
			// 0xFFFFFFFF.
			pixels[i] = 0xFF000000 | (luminance[i] & 0xFF) * 0x010101;
		}

		Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		File file = new File(SystemUtil.createWorkDirectory("/frontline/barcode_" + SystemUtil.getUniqueId() + ".jpg"));

		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				// The stream is closed even if compress throws; a failure on close is logged by
				// the outer catch.
				out.close();
			}
		} catch (IOException e) {
			Log.w(TAG, e);
		}
		return Uri.fromFile(file);
	}

	@UiThread
	protected void onDecoded(Result result, Uri imageUri) {
		Intent data = new Intent();
		data.putExtra(BARCODE_TEXT_EXTRA, result.getText());
		data.putExtra(BARCODE_FORMAT_EXTRA, result.getBarcodeFormat().toString());
		data.putExtra(BARCODE_IMAGE_URI_EXTRA, imageUri);
		// RESULT_OK is set before finish so the calling activity receives the text, format and
		// image Uri.
		setResult(RESULT_OK, data);
		finish();
	}
}
