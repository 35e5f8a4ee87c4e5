/*
 * Plain holder of public alert fields with no methods; every field keeps its Java default until
 * assigned.
 */
package com.dalbedor.frontline.entities;

public class ServerAlert {

    public String due;
    public double latitude;
    public double longitude;
    public String address;
    public String type;
    public int timeoutSec;
    public String taskId;
    public String phoneNumber;
    public String refersToTask;
    public String contents;
}
