/*
 * Carries one alert or task: an id, an int action code such as ACTION_ALERT, ACTION_TASK or
 * ACTION_PRESENCE_REQUIRED, a location, an end time, and descriptive and contact details. It is
 * Parcelable, so it can be passed in Intents and Bundles; the Parcel constructor reads fields in
 * exactly the order writeToParcel writes them. The home-screen drawable is kept alongside but
 * never parcelled, so it has to be rebuilt with obtainScaledPhoto or the setter after
 * unparcelling.
 */
package com.dalbedor.frontline.entities;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.dalbedor.frontline.R;
import com.dalbedor.frontline.util.GeoUtils;

import java.util.Date;

public class Alert implements Parcelable {

    public static final int ACTION_ALERT = 100;
    public static final int ACTION_TASK = 101;
    public static final int ACTION_PRESENCE_REQUIRED = 102;


	private String id;
	private int action;

	/**
	 * -1 means no end time; hasEndTime treats any value of 0 or below as absent.
	 */
	private long endTime = -1;
	private String info;
	private String type;
	private Location location;
    private Uri photoUri;
    private String name;
    private String fullDescription;
    private String address;
    private String phone;

    /**
     * Neither constructor sets this; it only comes from the setter or from a Parcel.
     */
    private String pushTaskId;

    /**
     * Not written to the Parcel, so an Alert rebuilt from a Parcel has this as null until
     * obtainScaledPhoto or the setter runs.
     */
    private Drawable scaledDrawableForHomeScreen;

	/**
	 * Sets every field except pushTaskId and the drawable; the description argument is stored as
	 * fullDescription.
	 */
	public Alert(String id, int action, String type, Location location, String info, long endTime, Uri photoUri, String name, String description, //
			String address, String phone) {
		this.id = id;
		this.action = action;
		this.info = info;
		this.type = type;
		this.location = location;
		this.endTime = endTime;
        this.photoUri = photoUri;
        this.name = name;
        this.fullDescription = description;
        this.address = address;
        this.phone = phone;
	}

    /**
     * Always creates an ACTION_ALERT, and endTime is stored unchanged.
     */
    public Alert(String id, String type, Location location, String address, long endTime) {
        this.id = id;
        this.action = ACTION_ALERT;
        this.address = address;
        this.type = type;
        this.location = location;
        this.endTime = endTime;
    }

    /**
     * The read order must match writeToParcel field for field; adding a field means adding it at
     * the same position in both, otherwise every later value is read from the wrong slot.
     */
    public Alert(Parcel parcel) {
        this.id = parcel.readString();
        this.action = parcel.readInt();
        this.type = parcel.readString();
        this.location = parcel.readParcelable(Location.class.getClassLoader());
        this.info = parcel.readString();
        this.endTime = parcel.readLong();
        this.photoUri = parcel.readParcelable(Uri.class.getClassLoader());
        this.name = parcel.readString();
        this.fullDescription = parcel.readString();
        this.address = parcel.readString();
        this.phone = parcel.readString();
        this.pushTaskId = parcel.readString();
    }

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public int getAction() {
		return action;
	}

	public Location getLocation() {
		return location;
	}

	/**
	 * Returns null when no location is set, so callers must check before using the result.
	 */
	public LatLng getLatLng() {
		if (location != null) {
			return new LatLng(location.getLatitude(), location.getLongitude());
		}
		return null;
	}

	public String getInfo() {
		return info;
	}

	public long getEndTime() {
		return endTime;
	}

	/**
	 * With no end time (-1) this gives a Date one millisecond before the epoch, so check
	 * hasEndTime first.
	 */
	public Date getEndTimeAsDate() {
		return new Date(endTime);
	}

	public boolean hasEndTime() {
		return endTime > 0;
	}

    public Uri getPhotoUri() {
        return photoUri;
    }

    public String getName() {
        return name;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public String getPushTaskId() {
        return pushTaskId;
    }


    /**
     * A (0, 0) pair counts as missing coordinates and leaves the current location as it was; any
     * other pair replaces it, e.g. (51.5, 0) is kept because the latitude is nonzero.
     */
    public void setCoordinates(double latitude, double longitude) {
        if (latitude != 0 || longitude != 0) {
			location = GeoUtils.createLocation(latitude, longitude);
		}
	}

	public void setAction(int action) {
		this.action = action;
	}

    public Drawable getScaledDrawableForHomeScreen() {
        return scaledDrawableForHomeScreen;
    }

    public void setEndTime(long time) {
        this.endTime = time;
    }

    public void setPhotoUri(Uri photoUri) {
        this.photoUri = photoUri;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public void setFullDescription(String fullDescription) {
        this.fullDescription = fullDescription;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setScaledDrawableForHomeScreen(Drawable drawableForHomeScreen) {
        this.scaledDrawableForHomeScreen = drawableForHomeScreen;
    }

    public void setPushTaskId(String pushTaskId) {
        this.pushTaskId = pushTaskId;
    }


    /**
     * Parcelable needs this static CREATOR; it hands each Parcel to the Parcel constructor.
     */
    public static final Parcelable.Creator<Alert> CREATOR = new Parcelable.Creator<Alert>() {

        @Override
        public Alert createFromParcel(Parcel source) {
            return new Alert(source);
        }

        @Override
        public Alert[] newArray(int size) {
            return new Alert[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(action);
        dest.writeString(type);
        dest.writeParcelable(location, flags);
        dest.writeString(info);
        dest.writeLong(endTime);
        dest.writeParcelable(photoUri, flags);
        dest.writeString(name);
        dest.writeString(fullDescription);
        dest.writeString(address);
        dest.writeString(phone);
        dest.writeString(pushTaskId);
    }

    /**
     * Builds a square drawable, size pixels on each side, from a bundled image.
     */
    public void obtainScaledPhoto(int size, Resources resources) {
        // size must be positive, or createScaledBitmap throws and control goes to the catch; the
        // scaled bitmap is filtered for a smoother result.
        try {

            Bitmap iBtm  =  BitmapFactory.decodeResource(resources, R.drawable.fake_photo);
            Bitmap scaledbBmp =  Bitmap.createScaledBitmap(iBtm, size, size, true);

            scaledDrawableForHomeScreen = new BitmapDrawable(resources, scaledbBmp);

        } catch (Exception e) {
            e.printStackTrace();

            // On any failure, including a decode that returns null and then fails in
            // createScaledBitmap, the unscaled home_man resource is used instead, so the field is
            // always replaced.
            scaledDrawableForHomeScreen = resources.getDrawable(R.drawable.home_man);
        }
    }
}
