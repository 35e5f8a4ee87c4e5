/*
 * Records one scan for a task: two ids, coordinates and a timestamp string. getLocation asks
 * GeoUtils to create a Location from the stored latitude and longitude on every call.
 */
package com.dalbedor.frontline.entities;

import android.location.Location;

import com.dalbedor.frontline.util.GeoUtils;

public class ScanTaskObject {
    String taskId;
    String id;
    double latitude;
    double longitude;
    String timeStamp;

    public ScanTaskObject(String taskId, String id, double latitude, double longitude, String timeStamp) {
        this.taskId = taskId;
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timeStamp = timeStamp;
    }

    public Location getLocation() {
        return GeoUtils.createLocation(latitude, longitude);
    }
}
