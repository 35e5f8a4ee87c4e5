/*
 * Forwards broadcasts to a BaseActivity: a shake event while shake listening is on opens the shake
 * progress dialog, and every other intent, including a shake event while not listening, goes to
 * parent.onIntentReceived.
 */
package com.dalbedor.frontline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.dalbedor.frontline.activities.BaseActivity;

public class BaseBroadcastReceiver extends BroadcastReceiver {

	BaseActivity parent;

	public BaseBroadcastReceiver(BaseActivity parent) {
		this.parent = parent;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (BackgroundSensorEventListener.ACTION_SHAKE_EVENT.equals(intent.getAction())
				&& BaseActivity.isListeningShake()) {
			showShakeDialogFragment();
		} else {
			parent.onIntentReceived(context, intent);
		}
	}

	private void showShakeDialogFragment() {

		// Looking the dialog up by its tag keeps repeated shake events from opening a second one.
		Fragment fragment = parent.getSupportFragmentManager().findFragmentByTag("shake_progress_dialog");
		if (fragment == null) {
			parent.showShakeDialogFragment();
		}

	}
}
