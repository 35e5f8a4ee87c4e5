// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.model.BitmapDescriptor: the
// marker image, kept as a drawable resource id or, for the default pin, a hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	public final int resourceId;
	public final float hue;

	BitmapDescriptor(int resourceId, float hue) {
		this.resourceId = resourceId;
		this.hue = hue;
	}
}
