/*
 * Login credentials sent with a fixed platform value of "android" and the push registration id;
 * deviceId is set separately after construction. A null or empty registration id is still stored
 * but is also reported through CrashLogUtil.
 */
package com.dalbedor.frontline.entities;

import com.dalbedor.frontline.util.CrashLogUtil;

public class AuthObject {

    private String username;
    private String password;
    private String deviceId;
    private String gcmRegistrationId;
    private String platform;

    public AuthObject(String username, String password, String gcmRegistrationId) {
        this.platform = "android";
        this.username = username;
        this.password = password;
        this.gcmRegistrationId = gcmRegistrationId;

        if(gcmRegistrationId == null || gcmRegistrationId.isEmpty()){
            CrashLogUtil.logMessage("gcmRegistrationId is null or empty");
        }
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * deviceId is not part of the constructor and stays null until this is called.
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

}
