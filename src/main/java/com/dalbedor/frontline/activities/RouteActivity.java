/*
 * RouteActivity lists a task's route points, and each row's buttons open the map, the barcode
 * scanner or the camera for that point. A scan is accepted only when its text equals the point's
 * barcode, and it is then sent to the server off the main thread. A decline goes from the camera
 * to CommentFragment and back through sendPhoto, which queues reject feedback together with the
 * photo. Both paths end in onPointDone, which marks the point done and, once allPointsDone holds,
 * calls finishTask; a successful finish leads to onTaskFinished. currentPoint is set by the row
 * click listener before the scanner or camera opens, and the result handlers read it when they
 * return.
 */
package com.dalbedor.frontline.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbedor.frontline.LocationManager;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.entities.BaseFeedbackObject;
import com.dalbedor.frontline.entities.RoutePoint;
import com.dalbedor.frontline.entities.ScanTaskFeedbackObject;
import com.dalbedor.frontline.entities.ScanTaskObject;
import com.dalbedor.frontline.entities.Task;
import com.dalbedor.frontline.fragments.CommentFragment;
import com.dalbedor.frontline.fragments.CommentFragment_;
import com.dalbedor.frontline.util.GeoUtils;
import com.dalbedor.frontline.util.NetworkUtil;
import com.dalbedor.frontline.util.SystemUtil;
import com.dalbedor.frontline.webapi.WebAPIException;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Walks a task's route point by point: each point is shown on the map, scanned (its barcode must
 * match) or declined with a photo and a comment. When every point is done the task is finished at
 * the server.
 */
@EActivity(R.layout.route_activity)
public class RouteActivity extends BaseActivity {
	private static final String TAG = "RouteActivity";
	/**
	 * Request codes that RouteActivity_.onActivityResult uses to send each result to onScanResult
	 * or onPhotoResult, so the two values must differ.
	 */
	static final int REQ_CODE_SCAN = 1235;
	static final int REQ_CODE_PHOTO = 1236;
	/**
	 * The comment fragment is added under this tag, and onBackPressed finds it by the same tag.
	 */
	private static final String COMMENT_FRAGMENT_TAG = "comment_fragment_tag";

	/**
	 * Filled from the "task" intent extra before the views are bound; when it is null,
	 * populateList leaves the screen empty.
	 */
	@Extra
	Task task;

	@ViewById
	TextView titleField;

	@ViewById
	ListView list;

	/**
	 * The point whose scanner, camera or comment is open.
	 */
	private RoutePoint currentPoint;
	private Uri photoUri;
	private RoutePointAdapter adapter;
	/**
	 * One listener is shared by every row button, and bindButton puts each button's point in its
	 * tag.
	 */
	private View.OnClickListener onPointButtonClickListener = new OnPointButtonClickListener();

	@Click(R.id.btnBack)
	protected void btnBackOnClick(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// While the comment fragment is shown, the back press goes to it instead of closing the
		// activity.
		CommentFragment commentFragment = (CommentFragment) getSupportFragmentManager().findFragmentByTag(COMMENT_FRAGMENT_TAG);
		if (commentFragment != null) {
			commentFragment.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	@AfterViews
	protected void populateList() {
		// Runs once titleField and list are bound; with no task or no point list, nothing is shown
		// and nothing is finished.
		if (task != null && task.getRoutePoints() != null) {
			titleField.setText(task.getName());
			adapter = new RoutePointAdapter(this, task.getRoutePoints());
			list.setAdapter(adapter);

			// A route whose finish did not reach the server is finished again.
			if (allPointsDone()) {
				finishTask(getMyLocation());
			}
		}
	}

	/**
	 * Called by CommentFragment with the declined point's photo and the user's comment.
	 */
	public void sendPhoto(Uri uri, String comment) {
		// currentPoint is null when no point button was pressed first, and then the comment is
		// dropped.
		if (currentPoint != null) {
			ScanTaskFeedbackObject feedback = new ScanTaskFeedbackObject(task.getId(), currentPoint.getId(),
					BaseFeedbackObject.STATE_REJECT, comment, SystemUtil.getUniqueId(), 0, now());
			// The feedback is queued with its photo rather than sent here, so the point counts as
			// done straight away, before any upload.
			feedbackUploadQueue.addToQueue(feedback, uri);
			onPointDone(currentPoint);
		}
	}

	@OnActivityResult(REQ_CODE_SCAN)
	protected void onScanResult(int resultCode, Intent data) {
		// A cancelled scan, a missing result Intent or no chosen point is ignored without a
		// message.
		if (resultCode == RESULT_OK && data != null && currentPoint != null) {
			String code = data.getStringExtra(BarcodeScannerActivity.BARCODE_TEXT_EXTRA);

			// Exact, case-sensitive match; a null or different code only shows an error, and the
			// point stays open for another scan.
			if (code != null && code.equals(currentPoint.getBarcode())) {
				sendScanResult(currentPoint, getMyLocation());
			} else {
				showOneButtonDialog(R.string.error, R.string.codeIsNotIdentified);
			}
		}
	}

	@OnActivityResult(REQ_CODE_PHOTO)
	protected void onPhotoResult(int resultCode) {
		if (resultCode == RESULT_OK && currentPoint != null) {
			CommentFragment_ commentFragment = new CommentFragment_();
			commentFragment.setUri(photoUri);
			commentFragment.setIsVideo(false);
			// BaseActivity.onActivityResult does not reset FragmentActivity's saved state flag.
			getSupportFragmentManager().beginTransaction().add(R.id.contentView, commentFragment, COMMENT_FRAGMENT_TAG)
					.commitAllowingStateLoss();
		}
	}

	/**
	 * RouteActivity_ runs this on BackgroundExecutor, so the network call stays off the main
	 * thread, and the subclass posts its dialog and progress calls back to the main thread.
	 */
	@Background
	protected void sendScanResult(RoutePoint point, Location location) {
		// Without a network connection the scan is not sent, and the point stays unchecked.
		if (!NetworkUtil.isNetworkAvailable(this)) {
			showOneButtonDialog(getString(R.string.genericError), getString(R.string.noDataConnection));
			return;
		}

		try {
			// Progress is shown only after the network check passes, and the finally block
			// dismisses it on both success and failure.
			showIndeterminateProgress(null);
			apiHelper.sendScanResult(new ScanTaskObject(task.getId(), point.getId(), location.getLatitude(),
					location.getLongitude(), now()));
			// onPointDone is posted to the main thread and runs only after the server has accepted
			// the scan.
			onPointDone(point);
		} catch (WebAPIException e) {
			// On a server error the point stays unchecked, so the user can scan it again.
			showOneButtonDialog(getString(R.string.genericError), e.preferServerMessage());
			Log.w(TAG, e);
		} finally {
			dissmissIndeterminateProgress();
		}
	}

	/**
	 * RouteActivity_ posts this to the main looper, so it updates the adapter there whichever
	 * thread calls it.
	 */
	@UiThread
	protected void onPointDone(RoutePoint point) {
		// The done state is stored locally and set on the adapter's item before the completion
		// check below reads it.
		taskManager.setScanTaskDone(task.getId(), point.getId());
		point.setChecked(true);
		TaskActivity.setShouldReloadTask();
		adapter.notifyDataSetChanged();

		// Only the last point triggers the finish: with three points, the first two calls just
		// redraw the list.
		if (allPointsDone()) {
			finishTask(getMyLocation());
		}
	}

	/**
	 * Uses the same background hand-off, network guard and progress handling as sendScanResult; on
	 * any failure the task stays unfinished here.
	 */
	@Background
	protected void finishTask(Location location) {
		if (!NetworkUtil.isNetworkAvailable(this)) {
			showOneButtonDialog(getString(R.string.genericError), getString(R.string.noDataConnection));
			return;
		}

		try {
			showIndeterminateProgress(null);
			apiHelper.finishTask(task.getId(), location.getLatitude(), location.getLongitude());
			onTaskFinished();
		} catch (WebAPIException e) {
			showOneButtonDialog(getString(R.string.genericError), e.preferServerMessage());
			Log.w(TAG, e);
		} finally {
			dissmissIndeterminateProgress();
		}
	}

	@UiThread
	protected void onTaskFinished() {
		// Reached only after the server accepted the finish.
		taskManager.setTaskDone(task.getId());
		TasksActivity.setShouldReloadList(true);
		// The finished task's screen closes when the user goes back to it.
		TaskActivity.setTaskClosed();
		// The dialog is not cancelable, so the activity closes through its button's finish().
		showOneButtonDialog(getString(R.string.notice), getString(R.string.youHaveFinishedTask), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}, false);
	}

	/**
	 * Also true for an empty point list, so a task with no points is sent for finishing as soon as
	 * populateList runs.
	 */
	private boolean allPointsDone() {
		for (RoutePoint point : task.getRoutePoints()) {
			if (!point.isChecked()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads the position from the app's own LocationManager singleton.
	 */
	private Location getMyLocation() {
		return LocationManager.getInstance(this).getMyLocation();
	}

	private static String now() {
		// Current time as decimal milliseconds; Locale.ENGLISH keeps ASCII digits whatever the
		// device locale is.
		return String.format(Locale.ENGLISH, "%d", System.currentTimeMillis());
	}

	private void showOnMap(RoutePoint point) {
		// The map screen receives the point itself and the task id as extras.
		Intent intent = LastLocationActivity_.intent(this).get();
		intent.putExtra(LastLocationActivity.EXTRA_SCAN_TASK, point);
		intent.putExtra(LastLocationActivity.EXTRA_TASK_ID, task.getId());
		startActivity(intent);
	}

	/**
	 * Declining a point starts with its photo, taken by the camera app into the work directory.
	 */
	private void takePhoto() {
		// A new unique file name for each photo, so an earlier photo whose URI is already in the
		// upload queue is not overwritten.
		photoUri = Uri.fromFile(new File(SystemUtil.createWorkDirectory("/frontline/" + SystemUtil.getUniqueId() + ".jpg")));
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		// With no camera app the start throws and only an error is shown; photoUri is already set
		// but the result never arrives.
		try {
			startActivityForResult(intent, REQ_CODE_PHOTO);
		} catch (ActivityNotFoundException e) {
			showOneButtonDialog(R.string.error, R.string.errorTakingPicture);
		}
	}

	private class OnPointButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			RoutePoint point = (RoutePoint) v.getTag();

			// Navigate only shows the map and leaves currentPoint alone; any id other than
			// navigate or start is handled as a decline.
			if (v.getId() == R.id.btnNavigate) {
				showOnMap(point);
			} else if (v.getId() == R.id.btnStart) {
				// currentPoint is kept because the result callbacks get only the scanned text or a
				// result code, not the point.
				currentPoint = point;
				BarcodeScannerActivity_.intent(RouteActivity.this).startForResult(REQ_CODE_SCAN);
			} else {
				currentPoint = point;
				takePhoto();
			}
		}
	}

	private class RoutePointAdapter extends ArrayAdapter<RoutePoint> {

		public RoutePointAdapter(Context context, List<RoutePoint> points) {
			super(context, R.layout.route_point_item, points);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every field and button below is bound again for the current
			// point.
			View v = convertView;

			if (v == null) {
				v = LayoutInflater.from(getContext()).inflate(R.layout.route_point_item, parent, false);
			}

			RoutePoint point = getItem(position);

			((TextView) v.findViewById(R.id.nameField)).setText(String.format("%d. %s", position + 1, point.getName()));
			((TextView) v.findViewById(R.id.descriptionField)).setText(point.getAddress());
			((CheckBox) v.findViewById(R.id.isCHecked)).setChecked(point.isChecked());

			// Navigate shows only when the point has a location, and start and decline disappear
			// once the point is checked.
			bindButton(v.findViewById(R.id.btnNavigate), point, !GeoUtils.noLocationAvailable(point.getLocation()));
			bindButton(v.findViewById(R.id.btnStart), point, !point.isChecked());
			bindButton(v.findViewById(R.id.btnDecline), point, !point.isChecked());

			return v;
		}

		private void bindButton(View button, RoutePoint point, boolean visible) {
			button.setTag(point);
			button.setOnClickListener(onPointButtonClickListener);
			// GONE rather than INVISIBLE, so a hidden button takes up no space in the row.
			button.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
}
