/*
 * Watches activity-recognition results and raises inactivity alarms. Each handled intent refreshes
 * the application-wide last-activity timestamp when the most probable activity is movement. It
 * then compares the time since that timestamp with the primary user's thresholds and launches the
 * home activity with a level extra. The alarm level is static and shared: it steps from NONE to 1
 * to 2 here and goes back through clearAlarmLevel or setCurrentAlarmLevel. SyncroAlaramBroadcast
 * starts the service when its cached PendingIntent fires.
 */
package com.dalbedor.frontline.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dalbedor.frontline.FrontLineApplication;
import com.dalbedor.frontline.UserManager;
import com.dalbedor.frontline.activities.HomeActivity_;
import com.dalbedor.frontline.entities.UserData;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
@EService
public class InactivityService extends IntentService {
	private static final String TAG = "InactivityService";
	/**
	 * Static, so the level outlives each service run and is what the static accessors read and
	 * write.
	 */
	private static int currentAlarmLevel = 0;
	public static final int INACTIVITY_LEVEL_1 = 1;
	public static final int INACTIVITY_LEVEL_2 = 2;
	public static final int INACTIVITY_LEVEL_NONE = 0;
	public static final String INACTIVITY_EXTRA = "inactivity_extra";
	
    @Bean
    protected UserManager userManager;
    private static PendingIntent syncroPendingIntent;

	/**
	 * A constructor is required, and must call the super
	 * IntentService(String) constructor with a name for the worker thread.
	 */
	public InactivityService() {
		super("InactivityService");
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        // With nobody logged in, neither the activity timestamp nor the alarm level is touched.
        if (!userManager.isAnyUserLoggedIn()) {
            return;
        }
        // Handle intent
        handleUserActivityIntent(intent);
        handleUserActivityIntent(intent);
        // Check current status and determine alarm level
        checkUserInactivity();
	}
	
	private void handleUserActivityIntent(Intent intent) {
		if (ActivityRecognitionResult.hasResult(intent)) {
			ActivityRecognitionResult bestResult = 
					ActivityRecognitionResult.extractResult(intent);
			DetectedActivity activity = bestResult.getMostProbableActivity();
			int type = activity.getType();
			if (isUserActive(type))
				FrontLineApplication.updateLastUserActivityTimestamp();
		}
	}
	
	private void checkUserInactivity() {
		// Milliseconds since the last movement recorded in FrontLineApplication.
		long previousActive = System.currentTimeMillis() - FrontLineApplication.getLastUserActivityTimestamp();
		// check levels of inactivity
		UserData primaryUser = userManager.getPrimaryUser();
		if (primaryUser == null) {
			return;
		}
		// The thresholds add up: with L1 60 s and delta 120 s, level 1 fires after 60000 ms and
		// level 2 after 180000 ms of inactivity.
		long inactivityLevel1Ms = primaryUser.getInactivityL1Sec() * 1000;
		long inactivityLevel2Ms = inactivityLevel1Ms + primaryUser.getDeltaInactivityL2Sec() * 1000;
		// Escalation moves one step per run. With 200000 ms elapsed and level NONE, only level 1
		// fires, and level 2 needs a later run. At level 2 nothing fires again until the level is
		// cleared.
		if ((previousActive >= inactivityLevel2Ms) && (currentAlarmLevel == INACTIVITY_LEVEL_1)) {
			// Trigger alarm level 2
			triggerAlarmLevel2();
		} else if ((previousActive >= inactivityLevel1Ms) && (currentAlarmLevel == INACTIVITY_LEVEL_NONE)) {
			// Trigger alarm level 1
			triggerAlarmLevel1();
		}
	}
	
	/**
	 * Only vehicle, bicycle, foot and tilting count as movement; still, unknown and any other type
	 * leave the timestamp unchanged.
	 */
	private boolean isUserActive(int type) {
		boolean activeUser = false;
		if ((type == DetectedActivity.IN_VEHICLE) ||
				(type == DetectedActivity.ON_BICYCLE) ||
				(type == DetectedActivity.ON_FOOT) ||
				(type == DetectedActivity.TILTING)) {
			activeUser = true;
		}
		return activeUser;
	}
	
	private void triggerAlarmLevel1() {
		Intent startMain = HomeActivity_.intent(this.getApplicationContext()).
				flags(Intent.FLAG_ACTIVITY_NEW_TASK).get();
		startMain.putExtra(INACTIVITY_EXTRA, INACTIVITY_LEVEL_1);
		startActivity(startMain);
		// Recorded after launching, so the next run does not raise the same level again.
		currentAlarmLevel = INACTIVITY_LEVEL_1;
	}
	
	private void triggerAlarmLevel2() {
		Intent startMain = HomeActivity_.intent(this.getApplicationContext()).
				flags(Intent.FLAG_ACTIVITY_NEW_TASK).get();
		startMain.putExtra(INACTIVITY_EXTRA, INACTIVITY_LEVEL_2);
		startActivity(startMain);
		currentAlarmLevel = INACTIVITY_LEVEL_2;
	}
	
	public static int getCurrentAlarmLevel() {
		return currentAlarmLevel;
	}

	public static void clearAlarmLevel() {
		currentAlarmLevel = INACTIVITY_LEVEL_NONE;
		// The timestamp is refreshed too; otherwise the elapsed time would still pass level 1 and
		// it would fire again on the next run.
		FrontLineApplication.updateLastUserActivityTimestamp();
	}
	
	
    /**
     * Receiver that does nothing but start the service, reached through the PendingIntent built
     * below.
     */
    public static class SyncroAlaramBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			InactivityService_.intent(context).start();
			
		}
    	
    }
    
    public static PendingIntent getSycroPendingIntent(Context context) {
    	// Built once and cached in a static field, with request code 0 and FLAG_UPDATE_CURRENT.
    	// Later calls return the cached one, whatever context they pass.
    	if(syncroPendingIntent == null){
    		syncroPendingIntent =
    				PendingIntent.getBroadcast(context, 0, new Intent(context,
    						SyncroAlaramBroadcast.class), PendingIntent.FLAG_UPDATE_CURRENT);
    	}
    	return syncroPendingIntent;
    }
    
    public static void setCurrentAlarmLevel(int alarmLevel) {
    	currentAlarmLevel = alarmLevel;
    }
}
