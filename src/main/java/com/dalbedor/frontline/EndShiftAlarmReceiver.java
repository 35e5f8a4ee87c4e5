package com.dalbedor.frontline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalbedor.frontline.activities.HomeActivity;
import com.dalbedor.frontline.activities.HomeActivity_;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EReceiver;

/**
 * Fired by the end-of-shift alarm that AlarmManagerHelper sets. Opens the home screen with the
 * extras that make it show the end-of-shift dialog.
 */
@EReceiver
public class EndShiftAlarmReceiver extends BroadcastReceiver {

	@Bean
	UserManager userManager;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The shift only ends for someone still logged in.
		if (userManager.isAnyUserLoggedIn()) {
			Intent homeIntent = HomeActivity_.intent(context).flags(
					Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_SINGLE_TOP).get();
			homeIntent.putExtra("launchHomeActivityFromBg", 1);
			homeIntent.putExtra(HomeActivity.END_SHIFT_EXTRA, 1);
			context.startActivity(homeIntent);
		}
	}
}
