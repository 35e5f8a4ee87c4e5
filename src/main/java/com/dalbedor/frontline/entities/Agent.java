package com.dalbedor.frontline.entities;

import android.location.Location;

/**
 * An officer shown on the officers-nearby map. The id is the marker snippet that looks the agent
 * up again; the location is where the marker was placed.
 */
public class Agent {

	private String id;
	private int number;
	private String type;
	private String subtype;
	private String name;
	private String phone;
	private Location location;

	public Agent(String id, int number, String type, String subtype, String name, String phone, Location location) {
		this.id = id;
		this.number = number;
		this.type = type;
		this.subtype = subtype;
		this.name = name;
		this.phone = phone;
		this.location = location;
	}

	public String getId() {
		return id;
	}

	public int getNumber() {
		return number;
	}

	public String getType() {
		return type;
	}

	public String getSubtype() {
		return subtype;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public void setLocation(Location location) {
		this.location = location;
	}
}
