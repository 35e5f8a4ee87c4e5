// Stand-in for Google Play Services' com.google.android.gms.location.LocationListener (old API).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
