package com.dalbedor.frontline;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.model.LatLng;
import com.dalbedor.frontline.entities.DutyArea;
import com.dalbedor.frontline.entities.GeofenceRegion;
import com.dalbedor.frontline.service.ReceiveTransitionIntentService_;

import java.util.ArrayList;
import java.util.List;

/**
 * Single process-wide holder of the primary user's duty areas. It keeps the duty polygons and
 * notification zones that LocationUpdateHelper tests each fix against, and registers a circle
 * around each duty polygon as an exit geofence delivered to ReceiveTransitionIntentService_.
 */
public class GeofenceManager implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener, LocationClient.OnAddGeofencesResultListener,
        LocationClient.OnRemoveGeofencesResultListener {

    private static final String TAG = "GeofenceManager";

    private static GeofenceManager thisInstance;

    private LocationClient mLocationClient;
    private PendingIntent transitionPendingIntent;

    private ArrayList<DutyArea> allDutyAreas;
    private ArrayList<ArrayList<LatLng>> dutyAreas;
    private ArrayList<ArrayList<LatLng>> notificationZones;
    private List<GeofenceRegion> geofenceRegions;
    private List<Geofence> geofences = new ArrayList<Geofence>();

    private boolean isInsideDutyArea = true;
    private boolean isInsideNotificationZone = false;

    private GeofenceManager(Context context) {
        transitionPendingIntent = PendingIntent.getService(context, 0,
                new Intent(context, ReceiveTransitionIntentService_.class), PendingIntent.FLAG_UPDATE_CURRENT);
        mLocationClient = new LocationClient(context, this, this);
    }

    /**
     * A null context only returns the current instance, which may itself be null.
     */
    public static synchronized GeofenceManager getInstance(Context context) {
        if (thisInstance == null && context != null) {
            thisInstance = new GeofenceManager(context.getApplicationContext());
        }
        return thisInstance;
    }

    /**
     * Type 2 areas are duty polygons, each also covered by a circular region; type 1 areas are
     * notification zones. The next fix is judged afresh: inside the duty area, outside any zone.
     */
    public synchronized void setDutyAreas(ArrayList<DutyArea> areas) {
        allDutyAreas = areas;
        dutyAreas = new ArrayList<ArrayList<LatLng>>();
        notificationZones = new ArrayList<ArrayList<LatLng>>();
        geofenceRegions = new ArrayList<GeofenceRegion>();
        geofences = new ArrayList<Geofence>();
        for (DutyArea area : areas) {
            ArrayList<LatLng> points = area.getAreaPoints();
            if (area.type == DutyArea.TYPE_NOTIFICATION) {
                notificationZones.add(points);
            } else if (area.type == DutyArea.TYPE_DUTY_ZONE && !points.isEmpty()) {
                dutyAreas.add(points);
                GeofenceRegion region = toRegion(points, area);
                geofenceRegions.add(region);
                geofences.add(new Geofence.Builder()
                        .setRequestId(String.valueOf(geofences.size()))
                        .setCircularRegion(region.getLatitude(), region.getLongitude(), region.getRadius())
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                        .build());
            }
        }
        isInsideDutyArea = true;
        isInsideNotificationZone = false;

        if (mLocationClient.isConnected()) {
            registerGeofences();
        } else {
            mLocationClient.connect();
        }
    }

    /**
     * Forgets the areas and unregisters their geofences.
     */
    public synchronized void removeGeofences() {
        allDutyAreas = null;
        dutyAreas = null;
        notificationZones = null;
        geofenceRegions = null;
        geofences = new ArrayList<Geofence>();
        if (mLocationClient.isConnected()) {
            mLocationClient.removeGeofences(transitionPendingIntent, this);
        }
    }

    /**
     * Centre is the mean of the corners; the radius reaches the farthest corner, so the circle
     * covers the whole polygon.
     */
    private GeofenceRegion toRegion(ArrayList<LatLng> points, DutyArea area) {
        double latitude = 0;
        double longitude = 0;
        for (LatLng point : points) {
            latitude += point.latitude / points.size();
            longitude += point.longitude / points.size();
        }
        float radius = 1;
        float[] distance = new float[1];
        for (LatLng point : points) {
            Location.distanceBetween(latitude, longitude, point.latitude, point.longitude, distance);
            radius = Math.max(radius, distance[0]);
        }
        return new GeofenceRegion(latitude, longitude, radius, area.description, area.url);
    }

    private void registerGeofences() {
        mLocationClient.removeGeofences(transitionPendingIntent, this);
        if (!geofences.isEmpty()) {
            mLocationClient.addGeofences(geofences, transitionPendingIntent, this);
        }
    }

    @Override
    public synchronized void onConnected(Bundle connectionHint) {
        registerGeofences();
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.w(TAG, "geofences not registered: " + connectionResult.getErrorCode());
    }

    @Override
    public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
        Log.i(TAG, "geofences added, status " + statusCode);
    }

    @Override
    public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds) {
    }

    @Override
    public void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent) {
    }

    public ArrayList<ArrayList<LatLng>> getDutyAreas() {
        return dutyAreas;
    }

    public ArrayList<ArrayList<LatLng>> getNotificationZones() {
        return notificationZones;
    }

    public ArrayList<DutyArea> getAllDutyAreas() {
        return allDutyAreas;
    }

    public List<GeofenceRegion> getGeofenceRegions() {
        return geofenceRegions;
    }

    public boolean isInsideDutyArea() {
        return isInsideDutyArea;
    }

    public void setIsInsideDutyArea(boolean isInsideDutyArea) {
        this.isInsideDutyArea = isInsideDutyArea;
    }

    public boolean isInsideNotificationZone() {
        return isInsideNotificationZone;
    }

    public void setIsInsideNotificationZone(boolean isInsideNotificationZone) {
        this.isInsideNotificationZone = isInsideNotificationZone;
    }
}
