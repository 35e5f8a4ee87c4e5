package com.dalbedor.frontline.entities;

/**
 * Wraps a single id string; getTaskId returns that same id.
 */
public class IdObject {
	String id;

	public String getTaskId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public IdObject(String id) {
		this.id = id;
	}
}
