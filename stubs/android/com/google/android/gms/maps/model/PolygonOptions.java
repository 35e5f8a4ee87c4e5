// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.model.PolygonOptions.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolygonOptions {

	private final List<LatLng> points = new ArrayList<LatLng>();
	private float strokeWidth = 10;

	public PolygonOptions add(LatLng... points) {
		this.points.addAll(Arrays.asList(points));
		return this;
	}

	/**
	 * Drops the colour; the Maps API keeps it for getFillColor.
	 */
	public PolygonOptions fillColor(int color) {
		return this;
	}

	public PolygonOptions strokeWidth(float width) {
		strokeWidth = width;
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}
}
