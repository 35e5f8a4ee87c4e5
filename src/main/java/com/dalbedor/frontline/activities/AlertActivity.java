/*
 * Alert screen that uses BaseAlertActivity's shared layout and sets its header color to RED_COLOR
 * after the base onCreate runs.
 */
package com.dalbedor.frontline.activities;

import android.os.Bundle;

import com.dalbedor.frontline.R;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.base_alert_activity)
public class AlertActivity extends BaseAlertActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.headerColor = RED_COLOR;
    }
}
