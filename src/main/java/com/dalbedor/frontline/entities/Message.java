/*
 * Represents one message with a title and body, a lifecycle state kept as a string, and an archive
 * flag kept apart from that state. The Parcel constructor and writeToParcel must keep the same
 * field order.
 */
package com.dalbedor.frontline.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class Message implements Parcelable {
    public static final String STATE_NEW = "new";
    public static final String STATE_DELETED = "deleted";
    public static final String STATE_READ = "read";

    private String id;
    private String title;
    private String body;
    private boolean isArchived;
    /**
     * Holds one of the STATE_ constants when set through this class, but setState accepts any
     * string. For any other value, isNew, isRead and isDeleted all return false.
     */
    private String state;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the body field.
     */
    public String getMessage() {
        return body;
    }

    public boolean isNew() {
        return STATE_NEW.equals(state);
    }

    public boolean isRead() {
        return STATE_READ.equals(state);
    }

    public boolean isArchived() {
        return isArchived;
    }

    public boolean isDeleted() {
        return STATE_DELETED.equals(state);
    }


    public void setId(String id) {
        this.id = id;
    }

    public void setIsRead() {
        this.state = STATE_READ;
    }

    public void setIsArchived(boolean isArchived) {
        this.isArchived = isArchived;
    }

    public void setIsDeleted() {
        this.state = STATE_DELETED;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Every new message starts in STATE_NEW and unarchived.
     */
    public Message(String id, String title, String message) {
        this.id = id;
        this.title = title;
        body = message;
        state = STATE_NEW;
        isArchived = false;
    }

    public Message(Parcel parcel) {
        id = parcel.readString();
        title = parcel.readString();
        body = parcel.readString();
        state = parcel.readString();
        // Only the int 1 means archived, matching the 1 or 0 that writeToParcel writes.
        isArchived = parcel.readInt() == 1;
    }

    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(title);
        parcel.writeString(body);
        parcel.writeString(state);
        parcel.writeInt(isArchived ? 1 : 0);
    }
}
