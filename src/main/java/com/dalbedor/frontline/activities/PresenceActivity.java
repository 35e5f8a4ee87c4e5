/*
 * Reuses the shared alert layout and behaviour, changing only the header colour to blue after
 * super.onCreate.
 */
package com.dalbedor.frontline.activities;

import android.os.Bundle;

import com.dalbedor.frontline.R;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.base_alert_activity)
public class PresenceActivity extends BaseAlertActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		headerColor = BLUE_COLOR;
	}

	
}
