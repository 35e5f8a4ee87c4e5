// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.model.BitmapDescriptor: the
// marker image, kept as a drawable resource id (0 for the default pin).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
