/*
 * Owns one Camera and, while recording, one MediaRecorder; a non-null mediaRecorder is the
 * recording state that the buttons, onPause and onBackPressed check. The camera opens in onResume
 * and is released in onPause, and its preview starts either right after opening or in
 * surfaceCreated, whichever finds both camera and surface ready. A photo stays in memory as JPEG
 * bytes inside EvidencePreviewFragment and reaches disk only when confirmed; a video is written by
 * the recorder until the button or MAX_VIDEO_SECONDS stops it. Both paths end in
 * showCommentFragment with the file Uri, after which sendPhoto or sendVideo hand it to send, which
 * builds the feedback object for the mode and finishes.
 */
package com.dalbedor.frontline.activities;

import android.hardware.Camera;
import android.location.Location;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbedor.frontline.LocationManager;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.entities.Alert;
import com.dalbedor.frontline.entities.AlertManager;
import com.dalbedor.frontline.entities.BaseFeedbackObject;
import com.dalbedor.frontline.entities.EvidenceObject;
import com.dalbedor.frontline.entities.FeedbackObject;
import com.dalbedor.frontline.entities.TaskFeedbackObject;
import com.dalbedor.frontline.fragments.CommentFragment;
import com.dalbedor.frontline.fragments.CommentFragment_;
import com.dalbedor.frontline.fragments.EvidencePreviewFragment;
import com.dalbedor.frontline.util.SystemUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Camera screen shared by evidence, alert report and close-task recording: takes a photo or
 * records a video, asks for a comment (CommentFragment), then queues the file with its feedback.
 * Subclasses set the mode and camera fields after super.onCreate; nothing reads them before the
 * views are bound.
 */
@EActivity
public abstract class VideoRecorderActivity extends BaseActivity implements SurfaceHolder.Callback {

	private static final String TAG = "VideoRecorderActivity";
	/**
	 * A recording stops by itself after this long.
	 */
	private static final int MAX_VIDEO_SECONDS = 30;
	/**
	 * Joined with fileId and either .jpg or .mp4 and passed to SystemUtil.createWorkDirectory,
	 * whose result is the file path, so a photo and a video for the same fileId land in different
	 * files.
	 */
	private static final String WORK_DIRECTORY = "/Frontline/";
	private static final String COMMENT_FRAGMENT_TAG = "comment_fragment";
	private static final String PREVIEW_FRAGMENT_TAG = "evidence_preview_fragment";

	/**
	 * Names both capture files and goes into every queued feedback object; this class only reads
	 * it.
	 */
	protected String fileId;
	protected boolean isFrontCamera = false;
	/**
	 * Chooses between takePicture and the recorder in btnStartStopOnClick; btnPictureOnClick
	 * refuses to clear it while recording, so it is true whenever mediaRecorder is set.
	 */
	protected boolean videoMode = true;
	/**
	 * Queues the alert's feedback and returns RESULT_OK.
	 */
	protected boolean reportMode = false;
	/**
	 * Queues the feedback closing taskIdToDecline and returns RESULT_OK.
	 */
	protected boolean closeTaskMode = false;
	protected String taskIdToDecline;
	/**
	 * The progress bar grows with the elapsed time; otherwise it shrinks with the time left.
	 */
	protected boolean forwardProgressBarMotion = false;
	protected boolean showsRedCircle = false;

	@ViewById(R.id.preview_view)
	SurfaceView previewView;
	/**
	 * Only the evidence layout has it.
	 */
	@ViewById
	ImageButton btnPicture;
	@ViewById
	ImageButton btnVideo;
	@ViewById
	ImageButton btnStartStop;
	@ViewById
	TextView captureField;
	@ViewById
	View progressViewContainer;
	@ViewById
	View progressView;
	@ViewById
	View redCircle;
	@ViewById
	View preparingCameraField;

	private Camera camera;
	/**
	 * Set in startRecording and nulled in releaseRecorder, so non-null means a recording is
	 * running.
	 */
	private MediaRecorder mediaRecorder;
	private File videoFile;
	private long recordingStartTime;
	/**
	 * Created with the activity on the main thread, so recordingTick runs there and may touch
	 * views.
	 */
	private final Handler handler = new Handler();

	private final Runnable recordingTick = new Runnable() {
		@Override
		public void run() {
			// Example: a tick that runs 1300 ms in gives seconds 1 and posts the next 700 ms
			// later, at 2000 ms; at 30000 ms seconds reaches 30 and the recording stops.
			long elapsed = SystemClock.elapsedRealtime() - recordingStartTime;
			int seconds = (int) (elapsed / 1000);
			// Reaching the limit stops with keep true, so a full-length recording still goes on to
			// the comment.
			if (seconds >= MAX_VIDEO_SECONDS) {
				stopRecording(true);
			} else {
				showRecordingProgress(seconds);
				// Ticks on each full second of the recording.
				handler.postDelayed(this, 1000 - elapsed % 1000);
			}
		}
	};

	@AfterViews
	protected void initPreview() {
		// Registering the callback lets surfaceCreated start the preview when the camera opened
		// before the surface existed.
		previewView.getHolder().addCallback(this);
		updateBottomButtonState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		openCamera();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A recording cut short by leaving the screen is dropped.
		if (mediaRecorder != null) {
			stopRecording(false);
		}
		// Runs after stopRecording because releaseRecorder calls camera.lock, which needs the
		// camera still open.
		releaseCamera();
	}

	@Override
	public void onBackPressed() {
		// The comment is looked up first because the photo path adds it on top of the preview,
		// which stays in place, so both can exist at once.
		Fragment comment = getSupportFragmentManager().findFragmentByTag(COMMENT_FRAGMENT_TAG);
		Fragment preview = getSupportFragmentManager().findFragmentByTag(PREVIEW_FRAGMENT_TAG);
		if (comment != null) {
			// The comment asks whether to drop the evidence.
			((CommentFragment) comment).onBackPressed();
		} else if (preview != null) {
			getSupportFragmentManager().beginTransaction().remove(preview).commit();
		} else {
			if (mediaRecorder != null) {
				stopRecording(false);
			}
			super.onBackPressed();
		}
	}

	@Click(R.id.btnPicture)
	void btnPictureOnClick() {
		if (mediaRecorder != null) {
			Toast.makeText(this, R.string.cantTakePictureDuringRecording, Toast.LENGTH_LONG).show();
		} else {
			videoMode = false;
			updateBottomButtonState();
		}
	}

	@Click(R.id.btnVideo)
	void btnVideoOnClick() {
		videoMode = true;
		updateBottomButtonState();
	}

	@Click(R.id.btnChangeCamera)
	void btnChangeCameraOnClick() {
		if (mediaRecorder != null) {
			Toast.makeText(this, R.string.cantChangeCameraWhileRecording, Toast.LENGTH_LONG).show();
		} else {
			isFrontCamera = !isFrontCamera;
			releaseCamera();
			openCamera();
		}
	}

	@Click(R.id.btnStartStop)
	void btnStartStopOnClick() {
		if (camera == null) {
			return;
		}
		if (!videoMode) {
			takePicture();
		} else if (mediaRecorder == null) {
			startRecording();
		} else {
			stopRecording(true);
		}
	}

	protected void updateBottomButtonState() {
		if (btnPicture != null) {
			btnPicture.setSelected(!videoMode);
		}
		btnVideo.setSelected(videoMode);
		// Three icons: take photo in photo mode, start while idle in video mode, stop while
		// recording.
		btnStartStop.setImageResource(!videoMode ? R.drawable.take_photo
				: mediaRecorder == null ? R.drawable.start_recording : R.drawable.stop_recording);
	}

	/**
	 * type matters only in evidence mode; report and close-task modes build their objects without
	 * it.
	 */
	public void sendPhoto(Uri uri, String comment) {
		send(EvidenceObject.TYPE_PHOTO, uri, comment);
	}

	public void sendVideo(Uri uri, String comment) {
		send(EvidenceObject.TYPE_VIDEO, uri, comment);
	}

	private void send(String type, Uri uri, String comment) {
		String timestamp = String.format(Locale.ENGLISH, "%d", System.currentTimeMillis());
		if (reportMode) {
			// An alert handed in is an incoming one being rejected; otherwise the current one closes.
			Alert alert = getIntent().getParcelableExtra("alert");
			String status = alert != null ? BaseFeedbackObject.STATE_REJECT : BaseFeedbackObject.STATE_CLOSE;
			if (alert == null) {
				alert = AlertManager.getInstance().getAlert();
			}
			// With no alert from either source nothing is queued, yet the result is still
			// RESULT_OK and the screen finishes.
			if (alert != null) {
				feedbackUploadQueue.addToQueue(new FeedbackObject(alert.getId(), status, comment, fileId, 1, timestamp), uri);
			}
			setResult(RESULT_OK);
		} else if (closeTaskMode) {
			feedbackUploadQueue.addToQueue(new TaskFeedbackObject(taskIdToDecline, BaseFeedbackObject.STATE_CLOSE, comment,
					fileId, 1, timestamp), uri);
			// The task is also marked cancelled locally, and the task list and task screen are
			// flagged so they reflect the close.
			taskManager.setTaskCancelled(taskIdToDecline);
			TasksActivity.setShouldReloadList(true);
			TaskActivity.setTaskClosed();
			setResult(RESULT_OK);
		} else {
			Location location = LocationManager.getInstance(this).getMyLocation();
			feedbackUploadQueue.addToQueue(new EvidenceObject(type, location.getLatitude(), location.getLongitude(), comment,
					fileId, 1, timestamp), uri);
		}
		// Every mode finishes here; evidence mode sets no result, so the caller gets the
		// activity's default.
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	private void openCamera() {
		if (camera != null) {
			return;
		}
		preparingCameraField.setVisibility(View.VISIBLE);
		try {
			// Camera.open throws RuntimeException when the camera is busy or unavailable; camera
			// then stays null and the preparing text stays up.
			camera = Camera.open(findCameraId());
			startPreview();
		} catch (RuntimeException e) {
			Log.e(TAG, "camera not opened", e);
			Toast.makeText(this, R.string.error_initializing_camera, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the first camera with the wanted facing, else 0; for example, asking for the front
	 * camera on a device with only a back camera gives camera 0.
	 */
	private int findCameraId() {
		int facing = isFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return i;
			}
		}
		return 0;
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(previewView.getHolder());
			camera.startPreview();
			preparingCameraField.setVisibility(View.GONE);
		} catch (IOException | RuntimeException e) {
			// The surface is not ready yet: surfaceCreated starts the preview.
			Log.w(TAG, "preview not started", e);
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	private void takePicture() {
		try {
			// The third argument is the JPEG callback, so data holds a complete JPEG image.
			camera.takePicture(null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera pictureCamera) {
					// The preview stops for the picture; it runs again behind the confirmation.
					pictureCamera.startPreview();
					showPicturePreview(data);
				}
			});
		} catch (RuntimeException e) {
			Log.e(TAG, "picture not taken", e);
			Toast.makeText(this, R.string.errorTakingPicture, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The bytes stay in memory until the preview's OK listener runs, so cancelling the preview
	 * writes no file.
	 */
	private void showPicturePreview(final byte[] data) {
		Fragment preview = EvidencePreviewFragment.getInstance(data, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The path depends only on fileId, so each confirmed photo overwrites the previous
				// one.
				File file = new File(SystemUtil.createWorkDirectory(WORK_DIRECTORY + fileId + ".jpg"));
				try {
					FileOutputStream out = new FileOutputStream(file);
					try {
						out.write(data);
					} finally {
						out.close();
					}
					showCommentFragment(Uri.fromFile(file), false);
				} catch (IOException e) {
					Log.e(TAG, "picture not saved", e);
					Toast.makeText(VideoRecorderActivity.this, R.string.errorTakingPicture, Toast.LENGTH_LONG).show();
				}
			}
		});
		getSupportFragmentManager().beginTransaction().add(R.id.contentView, preview, PREVIEW_FRAGMENT_TAG).commit();
	}

	private void showCommentFragment(Uri uri, boolean isVideo) {
		CommentFragment_ comment = new CommentFragment_();
		comment.setUri(uri);
		comment.setIsVideo(isVideo);
		getSupportFragmentManager().beginTransaction().add(R.id.contentView, comment, COMMENT_FRAGMENT_TAG).commit();
	}

	/**
	 * The MediaRecorder calls must keep this order: camera unlocked and set first, sources before
	 * the output format, encoders after it, and output file and preview before prepare and start.
	 */
	private void startRecording() {
		videoFile = new File(SystemUtil.createWorkDirectory(WORK_DIRECTORY + fileId + ".mp4"));
		mediaRecorder = new MediaRecorder();
		try {
			camera.unlock();
			mediaRecorder.setCamera(camera);
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mediaRecorder.setOutputFile(videoFile.getAbsolutePath());
			mediaRecorder.setPreviewDisplay(previewView.getHolder().getSurface());
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "recording not started", e);
			releaseRecorder();
			Toast.makeText(this, R.string.error_initializing_camera, Toast.LENGTH_LONG).show();
			return;
		}
		recordingStartTime = SystemClock.elapsedRealtime();
		// The first run shows 00:00 with the bar at its starting width and schedules the next
		// tick.
		recordingTick.run();
		updateBottomButtonState();
	}

	/**
	 * A kept recording goes on to the comment; a dropped one is deleted.
	 */
	private void stopRecording(boolean keep) {
		// Removing the pending tick first keeps it from running against a released recorder.
		handler.removeCallbacks(recordingTick);
		boolean recorded = true;
		try {
			mediaRecorder.stop();
		} catch (RuntimeException e) {
			// Stopped before any data was written.
			recorded = false;
		}
		releaseRecorder();
		captureField.setText("");
		progressView.getLayoutParams().width = 0;
		progressView.requestLayout();
		redCircle.setVisibility(View.INVISIBLE);
		updateBottomButtonState();
		// Example: pressing back 10 s in passes keep false, so the file is deleted even though
		// stop succeeded.
		if (keep && recorded) {
			showCommentFragment(Uri.fromFile(videoFile), true);
		} else {
			videoFile.delete();
		}
	}

	private void releaseRecorder() {
		// reset before release, then lock to take the camera back from the recorder; the camera
		// must still be open here.
		mediaRecorder.reset();
		mediaRecorder.release();
		mediaRecorder = null;
		camera.lock();
	}

	private void showRecordingProgress(int seconds) {
		captureField.setText(String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60));
		int shown = forwardProgressBarMotion ? seconds : MAX_VIDEO_SECONDS - seconds;
		// Multiplying before dividing keeps integer precision: with a 300 px container at 12 s,
		// shown is 18 going backwards, giving 180 px, or 12 going forwards, giving 120 px.
		progressView.getLayoutParams().width = progressViewContainer.getWidth() * shown / MAX_VIDEO_SECONDS;
		progressView.requestLayout();
		if (showsRedCircle) {
			// Blinks once a second.
			redCircle.setVisibility(seconds % 2 == 0 ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
