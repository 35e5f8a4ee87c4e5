// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.model.Marker: a marker on a
// map, kept in the map's list until removed; its info window is the one the map shows for it.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

	private final MarkerOptions options;
	private final GoogleMap map;

	public Marker(MarkerOptions options, GoogleMap map) {
		this.options = options;
		this.map = map;
	}

	public LatLng getPosition() {
		return options.getPosition();
	}

	public String getTitle() {
		return options.getTitle();
	}

	public String getSnippet() {
		return options.getSnippet();
	}

	public void showInfoWindow() {
		map.showInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return map.getInfoWindowMarker() == this;
	}

	public void remove() {
		if (isInfoWindowShown()) {
			map.showInfoWindow(null);
		}
		map.getMarkers().remove(this);
	}
}
