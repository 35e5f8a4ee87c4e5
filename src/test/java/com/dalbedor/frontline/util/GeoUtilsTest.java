/*
 * Runs GeoUtils under Robolectric so that distance formatting can read string resources and the
 * default shared preferences. The tests cover distance text in metric and imperial units,
 * ray-crossing point-in-polygon checks on a plain list and on a map Polygon, polyline decoding,
 * and treating a missing fix or one at the origin as no location.
 */
package com.dalbedor.frontline.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.dalbedor.frontline.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// Only resources and preferences are needed, not the app's own Application.
@Config(application = Application.class)
public class GeoUtilsTest {

	@Test
	public void distancesFollowTheUnitPreference() {
		Context context = RuntimeEnvironment.getApplication();
		// Metric until the preference says otherwise; metres are truncated.
		assertEquals("999 M", GeoUtils.getDistanceString(context, 999.9));
		// 1500 m is at least a kilometre, so it is shown in KM with one decimal: 1.5.
		assertEquals("1.5 KM", GeoUtils.getDistanceString(context, 1500));
		// commit writes the preference synchronously, so the calls that follow already read
		// imperial.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(context.getString(R.string.unit_key), context.getString(R.string.unit_imperial_val)).commit();
		// 100 m is 328.08 ft, cut down to 328.
		assertEquals("328 FT", GeoUtils.getDistanceString(context, 100));
		// 2000 m is about 1.243 miles, shown with one decimal as 1.2.
		assertEquals("1.2 MI", GeoUtils.getDistanceString(context, 2000));
	}

	@Test
	public void pointInPolygonCountsCrossingsOfOpenAndClosedOutlines() {
		// A diamond around (1, 1): the ray from its centre passes level with two corners.
		List<LatLng> diamond = Arrays.asList(new LatLng(0, 1), new LatLng(1, 2), new LatLng(2, 1), new LatLng(1, 0));
		assertTrue(GeoUtils.pointInPolygon(new LatLng(1, 1), diamond));
		// Latitude 1 is level with the corner at longitude 2, but 2.5 lies beyond it, so the point
		// is outside.
		assertFalse(GeoUtils.pointInPolygon(new LatLng(1, 2.5), diamond));
		// Inside the diamond's bounding box but outside the diamond: |1.9 - 1| + |0.2 - 1| = 1.7,
		// more than its half-width of 1.
		assertFalse(GeoUtils.pointInPolygon(new LatLng(1.9, 0.2), diamond));

		// A map polygon's outline comes back closed; the repeated corner is not an extra edge.
		Polygon onMap = new Polygon(new PolygonOptions().add(diamond.toArray(new LatLng[0])), new ArrayList<Polygon>());
		assertTrue(GeoUtils.pointInPolygon(new LatLng(1, 1), onMap));
		assertFalse(GeoUtils.pointInPolygon(new LatLng(1.9, 0.2), onMap));
	}

	@Test
	public void decodesAnEncodedPolyline() {
		List<LatLng> points = GeoUtils.decodePoints("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
		// Three points come back, each with five-decimal precision.
		assertEquals(Arrays.asList(new LatLng(38.5, -120.2), new LatLng(40.7, -120.95), new LatLng(43.252, -126.453)), points);
	}

	@Test
	public void aFixAtTheOriginCountsAsNoLocation() {
		// Both a null location and a fix very close to 0,0 count as having no location.
		assertTrue(GeoUtils.noLocationAvailable(null));
		assertTrue(GeoUtils.noLocationAvailable(GeoUtils.createLocation(0.00005, -0.00005)));
		// A longitude of 0.0002 is already far enough from the origin to count as a real fix.
		assertFalse(GeoUtils.noLocationAvailable(GeoUtils.createLocation(0.00005, 0.0002)));
	}
}
