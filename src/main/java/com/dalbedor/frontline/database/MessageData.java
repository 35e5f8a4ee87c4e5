/*
 * A stored message keyed by a string id, with a title, a body and a state. The state starts as new
 * and can move to read or deleted. toMessage copies the row, state included, into the Message
 * entity.
 */
package com.dalbedor.frontline.database;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.dalbedor.frontline.entities.Message;

import java.util.Random;

public class MessageData {	
	public static final String FIELD_ID = "id";
	public static final String FIELD_STATE = "state";
	public static final String STATE_NEW = "new";
	public static final String STATE_READ = "read";
	public static final String STATE_DELETED = "deleted";
	
	@DatabaseField(canBeNull = false, id = true)
	String id;
	@DatabaseField(canBeNull = false)
	String title;
	@DatabaseField(canBeNull = false)
	String body;
	@DatabaseField(canBeNull = false)
	String state;
		
	/**
	 * ORMLite uses this when loading rows, and the stored state column then overwrites the default
	 * set here.
	 */
	MessageData() {
		state = STATE_NEW;
	}
	/**
	 * A null or empty id is replaced by a random long written in decimal, so every row still gets
	 * a primary key.
	 */
	public MessageData(String id, String title, String message) {
		Random rand = new Random();
		this.id = TextUtils.isEmpty(id) ? String.valueOf(rand.nextLong()) : id;
		this.title = title;
		this.body = message;
		this.state = STATE_NEW;
	}
	public String getId() {
		return id;
	}
	public String getTitle() {
		return title;
	}
	public String getMessage() {
		return body;
	}
	public boolean isNew() {
		return STATE_NEW.equals(state);
	}
	public boolean isRead() {
		return STATE_READ.equals(state);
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
	public void setIsDeleted() {
		this.state = STATE_DELETED;
	}		
	public Message toMessage() {		
		Message m = new Message(id, title, body);
		m.setState(state);
		return m;
	}
}
