/*
 * Splash screen that waits briefly, opens the login screen and then finishes itself. It skips the
 * login screen if it was launched from the launcher on top of an existing task, or if the intent
 * only brought the task to the front. It also clears the saved crash flag, so LoginActivity's
 * onResume does not immediately finish after a normal launch.
 */
package com.dalbedor.frontline.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.dalbedor.frontline.GcmHelper;
import com.dalbedor.frontline.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

@EActivity(R.layout.main_activity)
public class MainActivity extends BaseActivity {
	
	private static final long SPLASH_DEALY = 1500L;

	@Bean
	GcmHelper gcmHelper;
	
	private boolean shouldStartLoginActivity = true; 
	
	@AfterViews
	protected void viewLoaded() {
		
		startNextActivityAfterDelay();
		
	} 

	/**
	 * Runs on the UI thread 1.5 seconds after the views load; it finishes this activity whether or
	 * not login is started.
	 */
	@UiThread(delay=SPLASH_DEALY)
	protected void startNextActivityAfterDelay() {	
		if (shouldStartLoginActivity && !isFinishing()) {
			LoginActivity_.intent(this).start();
		}		
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		SharedPreferences sharedPref = getSharedPreferences("crash_pref", Context.MODE_PRIVATE);
		boolean didAppCrash = sharedPref.getBoolean("crash_occured", false);
		if (didAppCrash) {
			sharedPref.edit().putBoolean("crash_occured", false).apply();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so it already holds false when the base class's onCreate
		// runs.
		shouldDisableKeyguard = false;
		
		SharedPreferences sharedPref = getSharedPreferences("crash_pref", Context.MODE_PRIVATE);
		boolean didAppCrash = sharedPref.getBoolean("crash_occured", false);
		if (didAppCrash) {
			sharedPref.edit().putBoolean("crash_occured", false).apply();
		}
		
		super.onCreate(savedInstanceState);		
		
		if (
				!isTaskRoot()
				&& getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
				&& getIntent().getAction() != null
				&& getIntent().getAction().equals(Intent.ACTION_MAIN)
				) {
			shouldStartLoginActivity = false;
			finish();
		} else if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			shouldStartLoginActivity = false;
			finish();
		}
	}

}
