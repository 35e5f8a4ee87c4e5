/*
 * Process-wide singleton holding the state of the current alert: the Alert itself, a meeting,
 * route and places responses, the list of route steps with the history of spoken ones, and flags
 * for alarm, shake, arrival, danger zone and duress. Setting the alert to null resets all
 * navigation state. handleAlertClosed runs that reset only for the tracked alert and then
 * broadcasts ACTION_CONTROLLER_CLOSE_ALERT. showSuitableInstruction picks the next step to
 * announce from the instructions and the used-description history.
 */
package com.dalbedor.frontline.entities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.dalbedor.frontline.activities.HomeActivity;
import com.dalbedor.frontline.activities.HomeActivity_;
import com.dalbedor.frontline.util.GeoUtils;

import java.util.ArrayList;

public class AlertManager {
    /**
     * In metres, the unit Location.distanceTo returns: an unused step is announced once its start
     * is nearer than this.
     */
    public static final int MIN_DIST_WALKING = 15;

    public static final String ACTION_CONTROLLER_CLOSE_ALERT = "com.dalbedor.frontline.CONTROLLER_CLOSE_ALERT";
    public static final int DANGER_ZONE_INACTIVE = 1000010;
    public static final int DANGER_ZONE_ACTIVE = 1000011;

	/**
	 * volatile so the double-checked locking in getInstance publishes a fully built instance to
	 * other threads.
	 */
	private static volatile AlertManager sharedInstance;
	private Alert alert;

    private Meeting meeting;
	
	private GoogleApiResponse response;
	private GooglePlacesResponse googlePlacesResponse;
	private ArrayList<MapStep> instructions = new ArrayList<MapStep>();
	private ArrayList<String> usedInstructions = new ArrayList<String>();
    private MapStep lastInstruction;

	private boolean isAlarmActive = false;
	private boolean isDoubleShakeActive = false;
    private boolean arrivedToLocation = false;
	private boolean confirmedArrivalToLocation = false;
    private boolean hasIncomingAlert = false;
    private boolean isDuressLoggedOut = false;
    private boolean isActivatingAlert = false;

    /**
     * Holds one of the two DANGER_ZONE_ constants; setDangerZoneActive maps a boolean onto them
     * and leaves dangerZoneActivationComplete untouched.
     */
    private int dangerZoneState = DANGER_ZONE_INACTIVE;
    private boolean dangerZoneActivationComplete = false;
    
    public void setDangerZoneActive(boolean isActive){
    	if(isActive){
    		dangerZoneState = DANGER_ZONE_ACTIVE;
    	}
    	else{
    		dangerZoneState = DANGER_ZONE_INACTIVE;
    	}
    }

	private AlertManager() {
	
	}

    public static AlertManager getInstance() {
        if (sharedInstance == null) {
            synchronized (AlertManager.class) {
                // The second check inside the lock stops two threads that both saw null from
                // building two instances.
                if (sharedInstance == null) {
                    sharedInstance = new AlertManager();
                }
            }
        }

        return sharedInstance;
    }

    public boolean isDangerZoneActivated(){
    	return dangerZoneState == DANGER_ZONE_ACTIVE;
    }

    public boolean isDangerZoneActivatonComplete(){
    	return dangerZoneActivationComplete;
    }

    public void setDangerZoneActivatonComplete(boolean complete){
    	dangerZoneActivationComplete = complete;
    }
    
	
	/**
	 * Passing null clears the route response, the step list, the used history, the last step and
	 * both arrival flags, so the next alert starts fresh; a non-null alert leaves all of these as
	 * they are. The meeting and the places response are never touched here.
	 */
	public void setAlert(Alert alert) {
		this.alert = alert;
		if (alert == null) {
			response = null;
			instructions.clear();
			usedInstructions.clear();
            lastInstruction = null;

            arrivedToLocation = false;
            confirmedArrivalToLocation = false;
		}
	}

	public Alert getAlert() {
		return alert;
	}

    public void setMeeting(Meeting meeting) {
        this.meeting = meeting;
    }

    public Meeting getMeeting() {
        return this.meeting;
    }

	public void startHomeActivityOnAlarm(Context context) {
        // NEW_TASK allows starting from a non-Activity context, and CLEAR_TOP with SINGLE_TOP
        // brings an existing HomeActivity to the front instead of stacking a new one.
        Intent intent = HomeActivity_.intent(context)
                .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .get();
        intent.putExtra("launchHomeActivityFromBg", 1);
        context.startActivity(intent);
	}

	public void startAlarm(Context context) {
		isAlarmActive = true;
	}

	public void stopAlarm() {
		isAlarmActive = false;
	}
	
	public boolean isAlarm() {
		return isAlarmActive;
	}
	
	public void startDoubleShake() {
		isDoubleShakeActive = true;
	}

	public void stopDoubleShake() {
		isDoubleShakeActive = false;
		
	}
	
	public boolean isDoubleShake() {
		return isDoubleShakeActive;
	}

	public void setGoogleApiResponse(GoogleApiResponse response) {
		this.response = response;
	}

	public GoogleApiResponse getGoogleApiResponse() {
		return response;
	}

	public void setGooglePlacesResponse(GooglePlacesResponse response) {
		googlePlacesResponse = response;
	}

	public GooglePlacesResponse getGooglePlacesResponse() {
		return googlePlacesResponse;
	}


    public boolean alreadyUsedInstruction(String description) {
        return usedInstructions.contains(description);
    }

    public void useInstruction(String description) {
        usedInstructions.add(description);
    }

    public String getLastInstruction() {
        // Returns the most recently used description, or an empty string if none has been used
        // yet.
        return usedInstructions.size() > 0 ? usedInstructions.get(usedInstructions.size() -1) : "";
    }

	/**
	 * null empties the current list in place; a non-null list is kept by reference, so later
	 * changes by the caller show up here, and a later null clears the caller's list as well.
	 */
	public void setInstructions(ArrayList<MapStep> instructions) {
		if (instructions == null) {
			this.instructions.clear();
		} else {
			this.instructions = instructions;
		}
	}

	public ArrayList<MapStep> getInstructions() {
		return instructions;
	}

    public void setLastInstruction(MapStep lastInstruction) {
        this.lastInstruction = lastInstruction;
    }

    public MapStep getLastInsruction() {
        return this.lastInstruction;
    }

    /**
     * Chooses the step whose start is nearest to location, looking only at steps under 6400 m
     * away. That step is recorded and true returned if it is unused and under MIN_DIST_WALKING,
     * or, failing that, if no step has been recorded since the last reset, so the first call with
     * a step in range always announces one. Example: steps at 10 m and 30 m, neither used, gives
     * the 10 m step; if it was already used and lastInstruction is set, the result is false.
     * Callers read the chosen step via getLastInsruction.
     */
    public boolean showSuitableInstruction(Location location) {

        ArrayList<MapStep> steps = getInstructions();
        if (steps.size() > 0 && !GeoUtils.noLocationAvailable(location)) {
            double dist;
            // 40 * 160 = 6400 m; if every step is at least this far away, no step is chosen.
            double minDist = 40 * 160;
            MapStep minStep = null;
            for (MapStep s : steps) {
                dist = location.distanceTo(s.startLocation);
                // The strict comparison keeps the earlier step in the list when two are equally
                // near.
                if (dist < minDist) {
                    minDist = dist;
                    minStep = s;
                }
            }

            if (minStep != null) {
                if (!alreadyUsedInstruction(minStep.description) && minDist < MIN_DIST_WALKING) {
                    setLastInstruction(minStep);
                    useInstruction(minStep.description);
                    return true;
                } else if (lastInstruction == null) {
                    setLastInstruction(minStep);
                    useInstruction(minStep.description);
                    return true;
                }
            }
        }

        return false;
    }

    public boolean arrivedToLocation() {
        return arrivedToLocation;
    }

    public void setArrivedToLocation(boolean arrivedToLocation) {
        this.arrivedToLocation = arrivedToLocation;
    }

    public boolean confirmedArrivalToLocation() {
        return confirmedArrivalToLocation;
    }

    public void setCorfirmedArrivalToLocation(boolean confirmedArrivalToLocation) {
        this.confirmedArrivalToLocation = confirmedArrivalToLocation;
    }

    public void setActivatingAlert(boolean isActivatingAlert){
    	
    	this.isActivatingAlert = isActivatingAlert;
    }
    public boolean isActivatingAlert(){
    	return isActivatingAlert;
    }

    public void setHasIncomingAlert(boolean hasIncomingAlert){
        this.hasIncomingAlert = hasIncomingAlert;
    }

    public boolean hasIncomingAlert(){
        return this.hasIncomingAlert;
    }

    public void handleAlertClosed(Context context, String actionAlertId) {
        // only the currently tracked alert is cleared and broadcast as closed

        if (actionAlertId != null && alert != null && actionAlertId.equals(alert.getId())) {
            setAlert(null);
            HomeActivity.invalidateState();

            // The broadcast carries no extras, so receivers learn only that the tracked alert
            // closed; a null id, no tracked alert or a different id does nothing.
            Intent intent = new Intent(ACTION_CONTROLLER_CLOSE_ALERT);
            context.sendBroadcast(intent);
        }

    }


    public boolean isDuressLoggedOut() {
        return isDuressLoggedOut;
    }

    public void setIsDuressLoggedOut(boolean duressLoggedOut) {
        isDuressLoggedOut = duressLoggedOut;
    }
}
