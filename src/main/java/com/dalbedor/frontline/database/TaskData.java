/*
 * A stored task keyed by task id, with a place, an address, a scheduled date kept as text and a
 * numeric status string. getDueDate parses that text into a Date. toTask maps the row to the Task
 * entity with readable state names.
 */
package com.dalbedor.frontline.database;

import android.location.Location;

import com.j256.ormlite.field.DatabaseField;
import com.dalbedor.frontline.entities.Task;
import com.dalbedor.frontline.util.GeoUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TaskData {
	
	public static final String FIELD_STATE = "status";
	public static final String FIELD_DUE_DATE = "scheduledDate";
	public static final String FIELD_TASK_ID = "taskId";
	public static final String STATE_NEW = "1";
	public static final String STATE_COMPLETED = "2";
	public static final String STATE_CANCELLED = "3";
	
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZ", Locale.ENGLISH);
	
	@DatabaseField(canBeNull = false, id = true)
	String taskId;
	@DatabaseField(canBeNull = false)
	String title;	
	@DatabaseField(canBeNull = false)
	String description;
	@DatabaseField
	double latitude;
	@DatabaseField
	double longitude;
	@DatabaseField
	String address;
	@DatabaseField(canBeNull = false)
	String scheduledDate;
	@DatabaseField(canBeNull = false)
	String status = STATE_NEW; // 1,2,3
	
	/**
	 * Not annotated, so this field is never stored in or loaded from the table.
	 */
	ArrayList<ScanTaskData> scanTasks;
	
	TaskData() {
	}
	
	public String getTaskId() {
		return taskId;
	}

	public String getTitle() {
		return title;
	}


	public String getDescription() {
		return description;
	}

	public double getLatitude() {
		return latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public String getAddress() {
		return address;
	}
	public String getState() {
		return status;
	}
	public ArrayList<ScanTaskData> getScanTasks() {
		return scanTasks;
	}
	public void setState(String state) {
		status = state;
	}
	public String getDueDateString() {
		return scheduledDate;
	}
	public void setDueDateString(String dueDateString) {
		this.scheduledDate = dueDateString;
	}
	public Date getDueDate() {
		if (scheduledDate==null)
			return null;
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZ", Locale.ENGLISH);
		}
		Date d = null;
		try {
			// Text with neither "+" nor " -" is treated as having no zone and gets " +0000". The
			// leading space keeps the yyyy-MM-dd dashes from counting as an offset. The suffix is
			// written back to scheduledDate, so a later save persists it and it is not added
			// twice.
			if (!scheduledDate.contains("+") && !scheduledDate.contains(" -")) {
				scheduledDate+=" +0000"; // fix date if no timezone included
			}
			d = dateFormat.parse(scheduledDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return d;
	}
	public Task toTask() {
		Location loc = null;
		// Coordinates of exactly 0,0, which are the field defaults, are treated as no location.
		if (latitude!=0 || longitude!=0) {
			loc = GeoUtils.createLocation(latitude, longitude);
		}
		Date d = getDueDate();
		// Status "2" maps to completed, "3" maps to cancelled, and any other value maps to new.
		String st = "new";
		if (TaskData.STATE_COMPLETED.equals(status)) {
			st = "completed";
		}
		else if (TaskData.STATE_CANCELLED.equals(status)) {
			st = "cancelled";
		}
		Task t = new Task(taskId, title, description, loc, address, st, d);		
		return t;
	}
	public static String getImageIdFromUrl(String uri) {
		String md5Front = null;
		if (uri!=null) {			
			int pos = uri.lastIndexOf("/");
			if (pos>=0) {
				// Keeps the text from the last slash onward, minus everything but ASCII letters
				// and digits, so "img/ab-12.jpg" gives "ab12jpg". A null uri returns null.
				md5Front = uri.substring(pos).replaceAll("[^a-zA-Z0-9]", "");
			}
			else {
				md5Front = uri.replaceAll("[^a-zA-Z0-9]", "");
			}
		}
		return md5Front;
	}
}
