/*
 * A row in the feedback table with a required type, a required JSON payload and an optional file
 * path, keyed by an id that the database assigns on insert. The TYPE_ constants name the expected
 * type values and the FIELD_ constants name columns for queries. Nothing here checks that type
 * matches one of them.
 */
package com.dalbedor.frontline.database;

import com.j256.ormlite.field.DatabaseField;

public class FeedbackData {	
	public static final String FIELD_ID = "id";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_JSON = "json";
	public static final String FIELD_PATH = "path";
	public static final String TYPE_SCAN_TASK = "scan_task";
	public static final String TYPE_EVIDENCE = "evidence";
	public static final String TYPE_FEEDBACK = "feedback";
	@DatabaseField(canBeNull = false, generatedId =  true)
	int id;
	@DatabaseField(canBeNull = false)
	String type;
	@DatabaseField(canBeNull = true)
	String path;
	@DatabaseField(canBeNull = false)
	String json;
		
	/**
	 * No-argument constructor that ORMLite uses to build instances when it reads rows.
	 */
	FeedbackData() {
	}
	public int getId() {
		return id;
	}
	public String getType() {
		return type;
	}
	public String getJson() {
		return json;
	}
	public String getPath() {
		return path;
	}
	public void setType(String type) {
		this.type = type;
	}

	public void setJson(String json) {
		this.json = json;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public FeedbackData(String type, String path, String json) {
		super();
		this.type = type;
		this.path = path;
		this.json = json;
	}
}
