/*
 * Links a feedback row, by its int id, to a user, while the row's own id is assigned on insert. No
 * uniqueness is declared, so the same feedback and user pair can be stored more than once.
 */
package com.dalbedor.frontline.database;

import com.j256.ormlite.field.DatabaseField;

public class UserFeedbackData {	
	public static final String FIELD_ID = "id";
	public static final String FIELD_FEEDBACK_ID = "feedbackId";
	public static final String FIELD_USER = "user";	
	@DatabaseField(canBeNull = false, generatedId =  true)
	int id;
	@DatabaseField(canBeNull = false)
	int feedbackId;
	@DatabaseField(canBeNull = false)
	String user;	
		
	UserFeedbackData() {
	}
	public int getId() {
		return id;
	}
	public int getFeedbackId() {
		return feedbackId;
	}
	public String getUser() {
		return user;
	}
	public void setFeedbackId(int feedbackId) {
		this.feedbackId = feedbackId;
	}

	public void setUser(String user) {
		this.user = user;
	}
	public UserFeedbackData(int feedbackId, String user) {
		super();
		this.feedbackId = feedbackId;
		this.user = user;
	}
}
