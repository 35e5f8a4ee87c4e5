/*
 * Checks that a duty area read by Gson from server JSON gives back its coordinates as a LatLng
 * list in the order they were sent, and that GeoUtils.pointInPolygon can use that list as a
 * polygon.
 */
package com.dalbedor.frontline.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.dalbedor.frontline.util.GeoUtils;

import java.util.List;

import org.junit.Test;

public class DutyAreaTest {

	@Test
	public void aDutyAreaFromTheServerIsAPolygonInItsOrder() {
		DutyArea area = new Gson().fromJson("{\"title\":\"Depot\",\"type\":2,\"coords\":["
				+ "{\"latitude\":51.5,\"longitude\":-0.2},{\"latitude\":51.5,\"longitude\":-0.1},"
				+ "{\"latitude\":51.6,\"longitude\":-0.1},{\"latitude\":51.6,\"longitude\":-0.2}]}", DutyArea.class);

		List<LatLng> points = area.getAreaPoints();

		assertEquals(4, points.size());
		// Coordinates are floats: they widen to double without gaining precision.
		assertEquals(new LatLng(51.5f, -0.1f), points.get(1));
		// The four corners span latitudes 51.5 to 51.6 and longitudes -0.2 to -0.1, so (51.55,
		// -0.15) is at the centre, while longitude -0.05 lies east of the area.
		assertTrue(GeoUtils.pointInPolygon(new LatLng(51.55, -0.15), points));
		assertFalse(GeoUtils.pointInPolygon(new LatLng(51.55, -0.05), points));
	}
}
