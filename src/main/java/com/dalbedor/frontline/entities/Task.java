/*
 * Extends Alert with a due date, a state string and an ordered list of route points, and can be
 * passed as a Parcel. The constructor passes the due date to Alert as epoch milliseconds, or 0
 * when there is none. getCountdownString builds on getCountdownTime to turn the gap until the due
 * date into a short label.
 */
package com.dalbedor.frontline.entities;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Task extends Alert implements Parcelable {
    public static final String STATE_NEW = "new";
    public static final String STATE_COMPLETED = "completed";
    public static final String STATE_CANCELLED = "cancelled";

    private ArrayList<RoutePoint> routePoints;
    private Date dueDate;
    private String state;

    public Task(String id, String name, String description, Location location,
                String address, String state, Date dueDate) {
        // Every task passes ACTION_TASK and "task" to Alert. Name, description and address go to the
        // matching Alert fields.
        super(id, ACTION_TASK, "task", location, null, dueDate != null ? dueDate.getTime() : 0, null,
                name, description, address, null);
        this.state = state;
        this.dueDate = dueDate;
    }

    public String getDescription() {
        return getFullDescription();
    }

    public ArrayList<RoutePoint> getRoutePoints() {
        return routePoints;
    }

    public String getState() {
        return state;
    }

    public void setRoutePoints(ArrayList<RoutePoint> routePoints) {
        this.routePoints = routePoints;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Alert's fields come first, then the route point list, then state, then the due date. This
     * must match writeToParcel.
     */
    public Task(Parcel parcel) {
        super(parcel);
        // A list written as null comes back null; elements are rebuilt with the RoutePoint class
        // loader.
        routePoints = parcel.readArrayList(RoutePoint.class.getClassLoader());
        state = parcel.readString();
        // The Date travels as a Java-serialized object, so a null due date stays null.
        dueDate = (Date) parcel.readSerializable();
    }

    public static final Parcelable.Creator<Task> CREATOR = new Parcelable.Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel in) {
            return new Task(in);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public Date getDueDate() {
        return dueDate;
    }

    /**
     * Positive while the due date is ahead of now, negative once it has passed, and 0 when there
     * is no due date.
     */
    public long getCountdownTime(Date now) {
        long msTillDue = dueDate != null ?
                (dueDate.getTime() - now.getTime()) : 0;
        return msTillDue;
    }

    /**
     * For example, 90 minutes (5,400,000 ms) is over one hour, so hours = 1 and minutes = 90 % 60
     * = 30, giving "1h 30m". Overdue or undated tasks fall through every branch and get an empty
     * string.
     */
    public String getCountdownString(Date now) {
        long msTillDue = getCountdownTime(now);

        String countdownStr = "";

        // Thresholds are strict, so exactly one day (86,400,000 ms) falls to the next branch and
        // prints "24h".
        if (msTillDue > 24 * 60 * 60 * 1000) {
            countdownStr = "> 1 day";
        } else if (msTillDue > 2 * 60 * 60 * 1000) {
            // Integer division truncates, so 2 h 59 m prints as "2h".
            long hours = msTillDue / 1000 / 3600;
            countdownStr = String.format(Locale.ENGLISH, "%dh", hours);
        } else if (msTillDue > 60 * 60 *1000) {
            long hours = msTillDue / 1000 / 3600;
            long minutes = msTillDue / 1000 / 60 % 60;
            countdownStr = String.format(Locale.ENGLISH, "%dh %02dm", hours, minutes);
        } else if (msTillDue > 60 * 1000) {
            // Exactly 60 minutes is not above the one-hour bound and prints "60m".
            long minutes = msTillDue / 1000 / 60;
            countdownStr = String.format(Locale.ENGLISH, "%dm", minutes);
        } else if (msTillDue > 0) {
            // Exactly 60,000 ms lands here and prints "60s"; anything under one second prints
            // "0s".
            long seconds = msTillDue / 1000;
            countdownStr = String.format(Locale.ENGLISH, "%ds", seconds);
        }

        return countdownStr;
    }

    /**
     * Writes the superclass part first, then the list, then state, then the due date, in the
     * order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeList(routePoints);
        parcel.writeString(state);
        parcel.writeSerializable(dueDate);
    }
}
