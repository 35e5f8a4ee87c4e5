/*
 * A scan item that belongs to a task, stored under a composite string key with a place, optional
 * guest details and a done or undone status. Callers set the task id and scan id, then call
 * setDatabaseId before saving. toRoutePoint converts the row into a RoutePoint.
 */
package com.dalbedor.frontline.database;

import android.location.Location;

import com.j256.ormlite.field.DatabaseField;
import com.dalbedor.frontline.entities.RoutePoint;
import com.dalbedor.frontline.util.GeoUtils;

public class ScanTaskData {	
	public static final String FIELD_ID = "_id";
	public static final String FIELD_SCAN_ID = "scanId";
	public static final String FIELD_TASK_ID = "frontline_task_id";
	public static final String FIELD_STATUS = "status";
	/**
	 * Only STATUS_DONE counts as checked, so the int default of 0 also reads as unchecked.
	 */
	public static final int STATUS_UNDONE = 0x01;
	public static final int STATUS_DONE = 0x02;
	
	@DatabaseField(canBeNull = false, id = true)
	String _id;
	@DatabaseField(canBeNull = false)
	String scanId;
	@DatabaseField(canBeNull = false)
	String frontline_task_id;
	@DatabaseField(canBeNull = false)
	String title;
	@DatabaseField(canBeNull = false)
	String description;	
	/*
	 * URL for guest picture
	 */
	@DatabaseField
	String guestPicture;
	/*
	 * Guest name
	 */
	@DatabaseField
	String guestName;
	@DatabaseField(canBeNull = true)
	double latitude;
	@DatabaseField(canBeNull = true)
	double longitude;
	@DatabaseField(canBeNull = true)
	String address;
	@DatabaseField
	String created;
	@DatabaseField(canBeNull = false)
	int status;
	
	ScanTaskData() {
	}
	public String getId() {
		return _id;
	}
	public String getScanTaskId() {
		return scanId;
	}
	public String getTaskId() {
		return frontline_task_id;
	}
	public String getTitle() {
		return title;
	}
	public String getDescription() {
		return description;
	}	
	public String getImageUrl() {
		return guestPicture;
	}
	public String getName() {
		return guestName;
	}
	public boolean isChecked() {
		return status==STATUS_DONE;
	}
	public void setTaskId(String taskId) {
		this.frontline_task_id = taskId;
	}	
	public void setChecked(boolean checked) {
		this.status = checked ? STATUS_DONE : STATUS_UNDONE;
	}
	/**
	 * Not a column. It is built once from latitude and longitude on the first getLocation call and
	 * then reused, so later coordinate changes are not reflected.
	 */
	private transient Location location;
	public Location getLocation() {
		if (location==null) {			
			location = GeoUtils.createLocation(latitude, longitude);
		}
		return location;
	}
	public String getAddress() {
		return address;
	}
	/**
	 * Builds the key as task id, an underscore, then scan id: task "42" with scan "7" gives
	 * "42_7". The same scan under two tasks therefore makes two rows. Set both ids first.
	 */
	public void setDatabaseId() {
		this._id = String.format("%s_%s", frontline_task_id, scanId);
	}
	
	public RoutePoint toRoutePoint() {
		Location loc = getLocation();
		RoutePoint p = new RoutePoint(scanId, title, loc, address, scanId, description, status==STATUS_DONE);
		// The guest name is copied only when a picture URL exists.
		if (guestPicture!=null) {
			p.setGuestImageUrl(guestPicture);
			p.setGuestName(guestName);
		}
		return p;
	}
}
