package com.dalbedor.frontline.entities;

/**
 * One location fix as sent to the server. time is the fix time in milliseconds since the epoch.
 */
public class LocationObject {
    private double latitude;
    private double longitude;
    private float accuracy;
    private float bearing;
    private double altitude;
    private float speed;
    private long time;

    public LocationObject(double latitude, double longitude, float accuracy, float bearing, double altitude, float speed, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.bearing = bearing;
        this.altitude = altitude;
        this.speed = speed;
        this.time = time;
    }
}
