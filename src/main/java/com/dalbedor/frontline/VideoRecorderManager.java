/*
 * Drives the camera and MediaRecorder through a chain of parts. startRecording takes a fileId from
 * the clock and opens the first part, and a main-thread timer closes each part and opens the next
 * until partNo reaches the count. finishPart stops the recorder, queues the file with the current
 * location and locks the camera again. The camera stays open between recordings until
 * releaseCamera, and a start that fails leaves isRecording false.
 */
package com.dalbedor.frontline;

import android.app.Activity;
import android.hardware.Camera;
import android.location.Location;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;

import com.dalbedor.frontline.entities.EvidenceObject;
import com.dalbedor.frontline.util.SystemUtil;

import java.io.File;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * Records evidence video while an alarm runs: up to videoCount segments of videoLength seconds
 * (SettingsManager), each queued as evidence as soon as it is closed. The segments of one
 * recording share a fileId and are numbered from 1.
 */
@EBean(scope = EBean.Scope.Singleton)
public class VideoRecorderManager {

	private static final String TAG = "VideoRecorderManager";

	@Bean
	SettingsManager settingsManager;

	@Bean
	FeedbackUploadQueue feedbackUploadQueue;

	private SurfaceView previewView;
	private Camera camera;
	private MediaRecorder recorder;
	/**
	 * Whether a part is live; startRecording, stopRecording and the chain runnable all read or set
	 * it.
	 */
	private boolean isRecording = false;
	private String fileId;
	private int partNo;
	private File partFile;
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Example with videoLength 60 and videoCount 3: parts 1 and 2 each chain to the next, and when
	 * part 3 closes at about 180 s partNo equals 3, so recording ends.
	 */
	private Runnable nextPartRunnable = new Runnable() {
		@Override
		public void run() {
			finishPart();
			if (partNo < settingsManager.getVideoCount()) {
				isRecording = startPart();
			} else {
				isRecording = false;
			}
		}
	};

	public void init(Activity activity, int previewViewId) {
		previewView = (SurfaceView) activity.findViewById(previewViewId);
	}

	/**
	 * A second call while a part is live is ignored, so one recording keeps its fileId and its
	 * part numbering.
	 */
	public void startRecording() {
		if (!isRecording) {
			fileId = String.valueOf(System.currentTimeMillis());
			partNo = 0;
			isRecording = startPart();
		}
	}

	public void stopRecording() {
		if (isRecording) {
			finishPart();
			isRecording = false;
		}
	}

	public void releaseCamera() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	private boolean startPart() {
		try {
			if (camera == null) {
				camera = Camera.open();
			}
			// The camera is unlocked so MediaRecorder can use it; finishPart locks it again for
			// the app.
			camera.unlock();
			partNo++;
			partFile = new File(SystemUtil.createWorkDirectory("/FrontLine/video_" + fileId + "_" + partNo + ".mp4"));
			recorder = new MediaRecorder();
			recorder.setCamera(camera);
			recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setOutputFile(partFile.getAbsolutePath());
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			if (previewView != null) {
				recorder.setPreviewDisplay(previewView.getHolder().getSurface());
			}
			recorder.prepare();
			recorder.start();
			// Seconds from settings become milliseconds here, e.g. 60 becomes 60000.
			handler.postDelayed(nextPartRunnable, settingsManager.getVideoLength() * 1000);
			return true;
		} catch (Exception e) {
			// No camera, or it is held elsewhere: nothing is recorded.
			Log.w(TAG, e);
			releaseRecorder();
			releaseCamera();
			return false;
		}
	}

	private void finishPart() {
		// Removing the pending timer first keeps a manual stop from being followed by a stray
		// chain step.
		handler.removeCallbacks(nextPartRunnable);
		try {
			recorder.stop();
			Location location = getLocation();
			feedbackUploadQueue.addToQueue(new EvidenceObject(EvidenceObject.TYPE_VIDEO,
					location.getLatitude(), location.getLongitude(), null, fileId, partNo,
					String.valueOf(System.currentTimeMillis())), Uri.fromFile(partFile));
		} catch (RuntimeException e) {
			// stop throws when the part holds no data; such a part is dropped.
			Log.w(TAG, e);
			partFile.delete();
		}
		releaseRecorder();
		camera.lock();
	}

	private void releaseRecorder() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}

	private Location getLocation() {
		LocationManager locationManager = LocationManager.getInstance(null);
		return locationManager != null ? locationManager.getMyLocation() : new Location("empty");
	}
}
