/*
 * Holds a user's profile and settings: contact details, PINs, inactivity timers, GPS tracking
 * values, duty areas, client companies, and lists of buttons and task rejection reasons. Field
 * initializers supply defaults that remain when Gson leaves a field unset. The trackingLevelValue
 * key maps to gpsUpdatePeriod. Equality and hashing use only the id.
 */
package com.dalbedor.frontline.entities;

import com.google.gson.annotations.SerializedName;
import com.dalbedor.frontline.LocationManager;

import java.util.ArrayList;

public class UserData {
    private String id;
    private String email;
    private String login;
    private String firstname;
    private String lastname;
    private String mobile;
    private String gender;
    private int age;
    private String pin;
    private ArrayList<ClientCompany> clients;
    private String duressPin = "9999"; //by default
    private int inactivityL1Sec = 5 * 60; //by default
    private int deltaInactivityL2Sec = 5 * 60; //by default, added to inactivityL1Sec for level 2
    /**
     * Set by invalidateGeofences and cleared by setDutyAreas, so storing a new duty area list
     * marks the geofences valid again.
     */
    private boolean areGeofencesInvalid = false;
    @SerializedName("trackingLevelValue")
    private int gpsUpdatePeriod = 40;
    private ArrayList<DutyArea> dutyAreas;
    /**
     * The value must be one allowed by LocationManager.TrackingAccuracy. The default is TRACKING_ACCURACY_NORMAL.
     */
    @LocationManager.TrackingAccuracy
    private int trackingLevel = LocationManager.TRACKING_ACCURACY_NORMAL;

    private ArrayList<String> taskRejectionReasons;
    private ArrayList<String> buttons;
    /**
     * Marked transient, so Gson and Java serialization skip it and the credentials live only on
     * the in-memory object.
     */
    private transient AuthObject credentials;


    public String getId() {
        return id;
    }

    /**
     * A null part prints as "null": a set firstname with a null lastname gives the first name
     * followed by " null".
     */
    public String getFullname() {
        return firstname + " " + lastname;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }

    public String getGender() {
        return gender;
    }

    public int getAge() {
        return age;
    }

    public String getPin() {
        return pin;
    }

    public AuthObject getCredentials() {
        return credentials;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (!(o instanceof UserData)) return false;
        if (((UserData)o).getId() == null) return false;
        return ((UserData) o).getId().equals(getId());
    }

    @Override
    public int hashCode() {
        // Hashes only the id to stay consistent with equals; a null id hashes to 0.
        return getId() != null ? getId().hashCode() : 0;
    }

    public void setCredentials(AuthObject credentials) {
        this.credentials = credentials;
    }

    public String getDuressPin() {
        return duressPin;
    }

    public int getInactivityL1Sec() {
        return inactivityL1Sec;
    }

    public int getDeltaInactivityL2Sec() {
        return deltaInactivityL2Sec;
    }

    /**
     * Level 2 is an absolute value, the sum of both settings: with the defaults, 300 + 300 = 600.
     */
    public int getInactivityL2Sec() {
        return inactivityL1Sec + deltaInactivityL2Sec;
    }

    public ArrayList<String> getButtons() {
        return buttons;
    }

    public boolean areGeofencesInvalid() {
        return areGeofencesInvalid;
    }

    public void invalidateGeofences() {
        this.areGeofencesInvalid = true;
    }

    public ArrayList<String> getTaskRejectionReasons() {
        return taskRejectionReasons;
    }

    public ArrayList<ClientCompany> getClients() {
        return clients;
    }

    public void setDutyAreas(ArrayList<DutyArea> dutyAreas) {
        areGeofencesInvalid = false;
        this.dutyAreas = dutyAreas;
    }

    public ArrayList<DutyArea> getDutyAreas() {
        return dutyAreas;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getLogin() {
        return login;
    }

    public int getGpsUpdatePeriod() {
        return gpsUpdatePeriod;
    }

    @LocationManager.TrackingAccuracy
    public int getTrackingAccuracy() {
        return trackingLevel;
    }

}
