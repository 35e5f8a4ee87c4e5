// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.model.Circle: a circle (radius
// in metres) on a map, kept in the map's list until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

	private final CircleOptions options;
	private final List<Circle> shownOn;

	public Circle(CircleOptions options, List<Circle> shownOn) {
		this.options = options;
		this.shownOn = shownOn;
	}

	public LatLng getCenter() {
		return options.getCenter();
	}

	public double getRadius() {
		return options.getRadius();
	}

	public void remove() {
		shownOn.remove(this);
	}
}
