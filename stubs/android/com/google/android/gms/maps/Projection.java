// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.Projection: converts between
// positions and pixels of the map view, treating the region shown as a flat box over the view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class Projection {

	private final LatLngBounds shown;
	private final int width;
	private final int height;

	Projection(LatLngBounds shown, int width, int height) {
		this.shown = shown;
		this.width = width;
		this.height = height;
	}

	public Point toScreenLocation(LatLng location) {
		double x = (location.longitude - shown.southwest.longitude) / (shown.northeast.longitude - shown.southwest.longitude) * width;
		double y = (shown.northeast.latitude - location.latitude) / (shown.northeast.latitude - shown.southwest.latitude) * height;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	public LatLng fromScreenLocation(Point point) {
		double longitude = shown.southwest.longitude + (shown.northeast.longitude - shown.southwest.longitude) * point.x / width;
		double latitude = shown.northeast.latitude - (shown.northeast.latitude - shown.southwest.latitude) * point.y / height;
		return new LatLng(latitude, longitude);
	}
}
