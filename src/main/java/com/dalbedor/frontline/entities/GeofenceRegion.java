package com.dalbedor.frontline.entities;

/**
 * A circular region (centre and radius in metres) drawn around one duty area, with the area's
 * description and link.
 */
public class GeofenceRegion {

	private double latitude;
	private double longitude;
	private float radius;
	private String description;
	private String link;

	public GeofenceRegion(double latitude, double longitude, float radius, String description, String link) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.description = description;
		this.link = link;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	public String getDescription() {
		return description;
	}

	public String getLink() {
		return link;
	}
}
