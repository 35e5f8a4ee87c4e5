/*
 * Records that a user has a given message. messageId and user form a unique combination, so
 * inserting the same pair twice fails with a constraint error instead of adding a second row.
 */
package com.dalbedor.frontline.database;

import com.j256.ormlite.field.DatabaseField;

public class UserMessageData {	
	public static final String FIELD_ID = "id";
	public static final String FIELD_MESSAGE_ID = "messageId";
	public static final String FIELD_USER = "user";	
	@DatabaseField(canBeNull = false, generatedId =  true)
	int id;
	@DatabaseField(canBeNull = false, uniqueCombo = true)
	String messageId;
	@DatabaseField(canBeNull = false, uniqueCombo = true)
	String user;	
		
	UserMessageData() {
	}
	public UserMessageData(String messageId, String user) {
		super();
		this.messageId = messageId;
		this.user = user;
	}
	public String getMessageId() {
		return messageId;
	}
	public String getUser() {
		return user;
	}
}
