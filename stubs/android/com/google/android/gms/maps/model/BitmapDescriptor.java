// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.model.BitmapDescriptor: a
// marker image, which the stand-in map does not draw.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
