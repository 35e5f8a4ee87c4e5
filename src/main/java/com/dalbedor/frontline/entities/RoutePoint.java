/*
 * Describes one stop on a route: identity, name, Android Location, address, barcode, description,
 * a checked flag, and optional guest and task details. The seven-argument constructor sets the
 * core fields. Guest picture, guest name and task id come only from their setters or from a
 * Parcel. writeToParcel and the Parcel constructor share the same ten-field order, so any new
 * field must be added to both at the same position.
 */
package com.dalbedor.frontline.entities;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class RoutePoint implements Parcelable {
    private String id;
    private String name;
    private Location location;
    private String address;
    private String barcode;
    private String fullDescription;
    private boolean isChecked;
    /**
     * Read and written as a URL through getGuestImageUrl and setGuestImageUrl.
     */
    private String guestPicture;
    private String guestName;
    private String taskId;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }

    public String getAddress() {
        return address;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public String getGuestImageUrl() {
        return guestPicture;
    }

    public String getGuestName() {
        return guestName;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    /**
     * Assigns fullDescription from its argument and returns nothing; it is the only method here
     * that changes that field after construction.
     */
    public void getFullDescription(String fullDescription) {
        this.fullDescription = fullDescription;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public void setGuestImageUrl(String url) {
        guestPicture = url;
    }

    public void setGuestName(String guestName) {
        this.guestName = guestName;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    /**
     * guestPicture, guestName and taskId stay null until their setters are called.
     */
    public RoutePoint(String id, String name, Location location, String address,
                      String barcode, String description, boolean isChecked) {
        this.id = id;
        this.name = name;
        this.location = location;
        this.address = address;
        this.barcode = barcode;
        this.fullDescription = description;
        this.isChecked = isChecked;
    }

    public RoutePoint(Parcel parcel) {
        id = parcel.readString();
        name = parcel.readString();
        // Location is a nested Parcelable, so it is read with its own class loader to match
        // writeParcelable below.
        location = parcel.readParcelable(Location.class.getClassLoader());
        address = parcel.readString();
        barcode = parcel.readString();
        fullDescription = parcel.readString();
        isChecked = parcel.readInt() == 1;
        guestPicture = parcel.readString();
        guestName = parcel.readString();
        taskId = parcel.readString();
    }

    public static final Parcelable.Creator<RoutePoint> CREATOR = new Parcelable.Creator<RoutePoint>() {
        @Override
        public RoutePoint createFromParcel(Parcel in) {
            return new RoutePoint(in);
        }

        @Override
        public RoutePoint[] newArray(int size) {
            return new RoutePoint[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(name);
        // Forwards the write flags to the nested Location.
        parcel.writeParcelable(location, i);
        parcel.writeString(address);
        parcel.writeString(barcode);
        parcel.writeString(fullDescription);
        // The reader treats only 1 as checked.
        parcel.writeInt(isChecked ? 1 : 0);
        parcel.writeString(guestPicture);
        parcel.writeString(guestName);
        parcel.writeString(taskId);
    }
}
