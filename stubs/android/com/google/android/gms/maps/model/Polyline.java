// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.model.Polyline: a line on a
// map, kept in the map's list until removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final PolylineOptions options;
	private final List<Polyline> shownOn;

	public Polyline(PolylineOptions options, List<Polyline> shownOn) {
		this.options = options;
		this.shownOn = shownOn;
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(options.getPoints());
	}

	public void remove() {
		shownOn.remove(this);
	}
}
