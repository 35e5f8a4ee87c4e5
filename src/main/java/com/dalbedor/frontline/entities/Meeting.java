/*
 * Holds the countdown state of one timed meeting and lets it travel between Android components as
 * a Parcel. A caller sets the man-down delay, calls resetManDownTimeLeft to arm that second timer,
 * then calls spendTime repeatedly. isFinished and shouldBeepAndVibro read the counters that
 * result. Only resetManDownTimeLeft and spendTime are synchronized on the instance; the setters
 * and readers are not.
 */
package com.dalbedor.frontline.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class Meeting implements Parcelable {

    private String id;
    private long timeStarted;
    private int duration;
    private int timeLeft;
    /**
     * Counts down apart from timeLeft. resetManDownTimeLeft refills it from manDownDelay, and it
     * is 0 after the four-argument constructor.
     */
    private int manDownTimeLeft;
    private String message;
    private int manDownDelay;
    private boolean isFinished = false;


    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering either side
     * shifts every later value.
     */
    public Meeting(Parcel parcel) {
        id = parcel.readString();
        timeStarted = parcel.readLong();
        duration = parcel.readInt();
        timeLeft = parcel.readInt();
        message = parcel.readString();
        manDownDelay = parcel.readInt();
        manDownTimeLeft = parcel.readInt();
        isFinished = parcel.readInt() == 1;
    }

    /**
     * timeLeft starts equal to duration. manDownDelay and manDownTimeLeft keep their default of 0,
     * so isManDown is false until setManDownDelay is called.
     */
    public Meeting(String id, long timeStarted, int duration, String message) {
        this.id = id;
        this.duration = duration;
        this.timeStarted = timeStarted;
        this.timeLeft = duration;
        this.message = message;
        this.isFinished = false;
    }

    public String getId() {
        return id;
    }

    public long getTimeStarted() {
        return timeStarted;
    }

    public int getDuration() {
        return duration;
    }

    public String getMessage() {
        return message;
    }

    public int getTimeLeft() {
        return timeLeft;
    }

    public int getManDownDelay() {
        return manDownDelay;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTimeStarted(long timeStarted) {
        this.timeStarted = timeStarted;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setTimeLeft(int timeLeft) {
        this.timeLeft = timeLeft;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Adds the same amount to the total and to the remaining time, so the time already spent
     * (duration minus timeLeft) is unchanged.
     */
    public void addTime(int time) {
        duration += time;
        timeLeft += time;
    }

    public void setManDownDelay(int manDownDelay) {
        this.manDownDelay = manDownDelay;
    }

    public synchronized void resetManDownTimeLeft() {
        this.manDownTimeLeft = manDownDelay;
    }

    /**
     * Decrements the man-down counter whenever manDownDelay is zero or more, but isManDown and
     * isFinished only look at that counter when the delay is above zero.
     */
    public synchronized void spendTime(int time) {
        this.timeLeft -= time;
        if (this.manDownDelay >= 0) {
            this.manDownTimeLeft -= time;
        }
    }

    public boolean isManDown() {
        return manDownDelay > 0;
    }

    public boolean isFinished() {
        // With manDownDelay 60, timeLeft 500 and manDownTimeLeft 0, the meeting counts as finished
        // although time remains.
        return isFinished || timeLeft <= 0 || (manDownDelay > 0 && manDownTimeLeft <= 0);
    }

    /**
     * The window is the last 60 units when the delay exceeds 120, otherwise the last 30, and it
     * hits only on multiples of 5. With delay 300, a manDownTimeLeft of 60 gives true and 61 gives
     * false. With delay 90, 35 gives false and 30 gives true.
     */
    public boolean shouldBeepAndVibro() {
        return (((manDownDelay > 2 * 60) && (manDownTimeLeft <= 60)) ||
                (manDownDelay > 0) && (manDownTimeLeft <= 30)) && manDownTimeLeft % 5 == 0;
    }


    public static final Creator<Meeting> CREATOR = new Creator<Meeting>() {
        @Override
        public Meeting createFromParcel(Parcel in) {
            return new Meeting(in);
        }

        @Override
        public Meeting[] newArray(int size) {
            return new Meeting[size];
        }
    };

    public void setFinished(boolean isFinished) {
        this.isFinished = isFinished;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeLong(timeStarted);
        parcel.writeInt(duration);
        parcel.writeInt(timeLeft);
        parcel.writeString(message);
        parcel.writeInt(manDownDelay);
        parcel.writeInt(manDownTimeLeft);
        // The constructor treats only 1 as true.
        parcel.writeInt(isFinished ? 1 : 0);
    }
}
