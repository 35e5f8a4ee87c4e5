// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.model.CircleOptions.
package com.google.android.gms.maps.model;

/**
 * Unlike Google's CircleOptions, has no strokeColor, zIndex or visible setters.
 */
public final class CircleOptions {

	private LatLng center;
	private double radius;
	private int fillColor;
	private float strokeWidth = 10;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions fillColor(int color) {
		fillColor = color;
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		strokeWidth = width;
		return this;
	}

	public LatLng getCenter() {
		return center;
	}

	public double getRadius() {
		return radius;
	}
}
