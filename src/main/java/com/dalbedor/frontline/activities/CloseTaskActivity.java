/*
 * Reuses the video recorder screen in close-task mode to decline a task. onCreate gives the
 * recording a fresh file id, reads the id of the task to decline from the intent, and picks the
 * front camera whenever the device has one.
 */
package com.dalbedor.frontline.activities;

import android.os.Bundle;
import android.view.View;

import com.google.zxing.client.android.camera.open.OpenCameraInterface;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.util.SystemUtil;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.alert_report_activity)
public class CloseTaskActivity extends VideoRecorderActivity {

	private final static String TAG = "DeclineTaskActivity";
	/**
	 * BaseAlertActivity puts the task id under this same key when a scheduled task is rejected.
	 */
	public final static String TASK_ID_TO_DECLINE_EXTRA = "taskToDeclineIdExtra";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fileId = SystemUtil.getUniqueId();

		taskIdToDecline = this.getIntent().getStringExtra(
				TASK_ID_TO_DECLINE_EXTRA);

		closeTaskMode = true;

		if (OpenCameraInterface.hasFrontCamera())
			this.isFrontCamera = true;
		else
			this.isFrontCamera = false;

		
	}

	@Click(R.id.btnBack)
	protected void btnBackOnClick(View v) {
		onBackPressed();
	}
}
