/*
 * Pairs a status event name with a free-form data string. The constants name events for leaving an
 * area, two inactivity levels, cancelling inactivity, low battery and entering the duress PIN.
 */
package com.dalbedor.frontline.entities;

public class StatusObject {
    public static final String STATUS_EXIT_AREA = "exit-area";
    public static final String STATUS_LEVEL_1_INACTIVITY = "level1-inactivity";
    public static final String STATUS_LEVEL_2_INACTIVITY = "level2-inactivity";
    public static final String STATUS_CANCEL_INACTIVITY = "cancel-inactivity";
    public static final String STATUS_LOW_BATTERY = "battery-low";
    public static final String STATUS_DURTESS_PIN = "duress-pin";

    private String event;
    private String data;

    public StatusObject(String event, String data) {
        this.event = event;
        this.data = data;
    }

    public String getEvent() {
        return event;
    }

    public String getData() {
        return data;
    }
}
