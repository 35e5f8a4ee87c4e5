/*
 * Sets up the inherited recorder state for picture mode: a fresh unique file id, forward progress
 * motion, the red circle, video and report modes off, and the back camera when there is one, or
 * else the front camera. The bottom buttons are refreshed on each resume.
 */
package com.dalbedor.frontline.activities;

import android.os.Bundle;
import android.view.View;

import com.google.zxing.client.android.camera.open.OpenCameraInterface;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.util.SystemUtil;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.picturevideo_activity)
public class PictureVideoActivity extends VideoRecorderActivity {

    @SuppressWarnings("unused")
	private static final String TAG = "PictureVideoActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fileId = SystemUtil.getUniqueId();
		forwardProgressBarMotion = true;
		showsRedCircle = true;
		
		// detect camera. If no rear camera available, use front camera.
		if(OpenCameraInterface.hasBackCamera()) {
            isFrontCamera = false;
		} else {
			isFrontCamera = true;
		}
		videoMode = false;
		reportMode = false;

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		updateBottomButtonState();
	}
	
	@Click(R.id.btnBack)
	protected void btnBackOnClick(View v) {
        onBackPressed();
	}
	

}
