package com.dalbedor.frontline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalbedor.frontline.service.AlertService;

/**
 * Registered by AlertService for screen off: some devices stop delivering sensor events then, so
 * the service registers its sensor listener again.
 */
public class ScreenLockReceiver extends BroadcastReceiver {

	private AlertService service;

	public ScreenLockReceiver(AlertService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			service.reregisterSensorListener();
		}
	}
}
