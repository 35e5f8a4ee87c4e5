/*
 * Carries a meeting id, a time value and a note; the constructor leaves meeting null, and there is
 * no setter for it here.
 */
package com.dalbedor.frontline.entities;

public class MeetingData {

    String meetingId;
    int time;
    String note;
    String meeting;

    public String getMeetingId() {
        return meetingId;
    }

    public int getTime() {
        return time;
    }

    public String getNote() {
        return note;
    }

    public MeetingData(String meetingId, int time, String note) {
        this.meetingId = meetingId;
        this.time = time;
        this.note = note;
        this.meeting = null;
    }

    public String getMeeting() {
        return meeting;
    }
}
