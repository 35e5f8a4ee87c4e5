// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.model.Polygon: a polygon on a
// map, kept in the map's list until removed. Like the real one, its outline comes back closed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

	private final PolygonOptions options;
	private final List<Polygon> shownOn;

	public Polygon(PolygonOptions options, List<Polygon> shownOn) {
		this.options = options;
		this.shownOn = shownOn;
	}

	/**
	 * A copy of the vertices, the first repeated at the end unless it is already there.
	 */
	public List<LatLng> getPoints() {
		List<LatLng> points = new ArrayList<LatLng>(options.getPoints());
		if (!points.isEmpty() && !points.get(0).equals(points.get(points.size() - 1))) {
			points.add(points.get(0));
		}
		return points;
	}

	public void remove() {
		shownOn.remove(this);
	}
}
