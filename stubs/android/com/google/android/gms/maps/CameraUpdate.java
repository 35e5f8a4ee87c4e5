// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.CameraUpdate: a camera move,
// either to a new centre or to show a box with some padding, applied to the region a map shows.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	private final LatLng target;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLng target, LatLngBounds bounds, int padding) {
		this.target = target;
		this.bounds = bounds;
		this.padding = padding;
	}

	/**
	 * The region shown after this move on a view of the given size in pixels.
	 */
	LatLngBounds apply(LatLngBounds shown, int width, int height) {
		if (target != null) {
			double halfLat = (shown.northeast.latitude - shown.southwest.latitude) / 2;
			double halfLng = (shown.northeast.longitude - shown.southwest.longitude) / 2;
			return new LatLngBounds(new LatLng(target.latitude - halfLat, target.longitude - halfLng),
					new LatLng(target.latitude + halfLat, target.longitude + halfLng));
		}
		// Bounds alone need the map's size, as on a device: before layout the move throws.
		if (width == 0 || height == 0) {
			throw new IllegalStateException("the map has no size until it is laid out");
		}
		// The padding in pixels on each side widens the box by the same share of the view.
		double latPad = height > 2 * padding ? (bounds.northeast.latitude - bounds.southwest.latitude) * padding / (height - 2 * padding) : 0;
		double lngPad = width > 2 * padding ? (bounds.northeast.longitude - bounds.southwest.longitude) * padding / (width - 2 * padding) : 0;
		return new LatLngBounds(new LatLng(bounds.southwest.latitude - latPad, bounds.southwest.longitude - lngPad),
				new LatLng(bounds.northeast.latitude + latPad, bounds.northeast.longitude + lngPad));
	}
}
