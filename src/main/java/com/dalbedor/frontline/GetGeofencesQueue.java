package com.dalbedor.frontline;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalbedor.frontline.entities.DutyArea;
import com.dalbedor.frontline.entities.UserData;
import com.dalbedor.frontline.webapi.WebAPIHelper;

import java.util.ArrayList;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Downloads the duty areas after the server reports they changed, and retries a failed download
 * until it succeeds or nobody is logged in.
 */
@EBean(scope = EBean.Scope.Singleton)
public class GetGeofencesQueue {

	private static final String TAG = "GetGeofencesQueue";
	/**
	 * Spelled as BaseActivity and FootprintAreaActivity listen for it.
	 */
	public static final String ACTION_GEOFENCES_LOADED = "com.panidguard.frontline.GEOFENCES_LOADED";
	private static final int RETRY_DELAY = 30000;

	@RootContext
	Context context;

	@Bean
	WebAPIHelper webApiHelper;

	@Bean
	UserManager userManager;

	@Background
	public void download() {
		if (!userManager.isAnyUserLoggedIn()) {
			return;
		}
		try {
			ArrayList<DutyArea> areas = webApiHelper.getGeofences();
			// Every user was invalidated for this change, so every user gets the new areas.
			for (UserData user : userManager.getUsers()) {
				user.setDutyAreas(areas);
			}
			GeofenceManager.getInstance(context).setDutyAreas(areas);
			context.sendBroadcast(new Intent(ACTION_GEOFENCES_LOADED));
		} catch (Exception e) {
			Log.w(TAG, e);
			retryDownload();
		}
	}

	@Background(delay = RETRY_DELAY)
	protected void retryDownload() {
		download();
	}
}
