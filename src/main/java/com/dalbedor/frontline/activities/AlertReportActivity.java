/*
 * Video recorder screen used in report mode. onCreate gives the recording a fresh id from
 * SystemUtil.getUniqueId, turns on reportMode, and sets isFrontCamera to whatever
 * OpenCameraInterface.hasFrontCamera reports. The back button just calls onBackPressed.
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
public class AlertReportActivity extends VideoRecorderActivity {
	private final static String TAG = "AlertReportActivity";
	
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // These fields are set after super.onCreate returns, so the recorder's own setup during
        // that call does not see them.
        this.fileId = SystemUtil.getUniqueId();
        
        this.reportMode = true;
        if (OpenCameraInterface.hasFrontCamera()) {
            isFrontCamera = true;
            
        } else {
            isFrontCamera = false;
            
        }
    }
    
    
    
    @Click(R.id.btnBack)
    protected void btnBackOnClick(View view) {
    	onBackPressed();
    }




}
