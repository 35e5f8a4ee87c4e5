/*
 * Stateless geographic helpers: formatting metre distances in the user's chosen units, building
 * and testing Location and LatLng values, naming detected activity types, decoding an encoded
 * point string into coordinates, and testing whether a point lies inside a polygon. The polygon
 * test calls rayCrossesSegment once per edge and treats an odd number of crossings as inside.
 */
package com.dalbedor.frontline.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.dalbedor.frontline.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Geo Utilities.  Centre for all geographic and metric functions
 *
 */
public class GeoUtils {

	/**
	 * Feet per metre and feet per mile, used to switch imperial output between FT and MI.
	 */
	private static final double M_TO_FT = 3.28084;
	private static final double FT_IN_MI = 5280.0;

	/**
	 * Formats a distance given in meters in the user's preferred units (metric or imperial).
	 */
	public static String getDistanceString(Context context, double distance) {

		String result = null;

		String metric = context.getString(R.string.unit_metric_val);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Units default to metric when nothing is stored; any stored value other than the metric
		// one is treated as imperial.
		String units = preferences.getString(context.getString(R.string.unit_key), metric);
		if (metric.equalsIgnoreCase(units)) {
			// Below 1000 m the value is truncated to whole metres, e.g. 999.9 gives "999 M"; from
			// 1000 m it shows kilometres to one decimal, e.g. 1234 gives "1.2 KM".
			if (distance < 1000) {
				result = String.format(Locale.ENGLISH, "%d M", (int) distance);
			} else {
				result = String.format(Locale.ENGLISH, "%.1f KM", distance / 1000);
			}
		} else {
			double ftDist = distance * M_TO_FT;
			// Example: 100 m is 328.08 ft and prints "328 FT"; 2000 m is 6561.68 ft, above 5280,
			// so it prints 6561.68/5280 ≈ 1.24 as "1.2 MI".
			if (ftDist < FT_IN_MI) {
				result = String.format(Locale.ENGLISH, "%d FT", (int) ftDist);
			} else {
				result = String.format(Locale.ENGLISH, "%.1f MI", (float) ftDist / FT_IN_MI);
			}
		}

		return result;
	}

	public static boolean noLocationAvailable(Location location) {

		// A null location, or one within 0.0001 degrees of 0,0 on both axes, counts as no fix, so
		// a real position at that spot is also reported as unavailable.
		return location == null || (location.getLatitude() < 0.0001 && location.getLatitude() > -0.0001 && location.getLongitude() < 0.0001 && location.getLongitude() > -0.0001);
	}

	public static Location createLocation(double latitude, double longitude) {

		Location location = new Location("unknown");
		location.setLatitude(latitude);
		location.setLongitude(longitude);

		return location;
	}

	public static LatLng locationToLatLng(Location location) {
		return new LatLng(location.getLatitude(), location.getLongitude());
	}

	public static String detectedActivityTypeToString(int type) {

		// Types outside the six listed cases keep "unknown".
		String result = "unknown";

		switch (type) {
			case DetectedActivity.IN_VEHICLE:
				result = "in_vehicle";
				break;
			case DetectedActivity.ON_BICYCLE:
				result = "on_bicycle";
				break;
			case DetectedActivity.ON_FOOT:
				result = "on_foot";
				break;
			case DetectedActivity.STILL:
				result = "still";
				break;
			case DetectedActivity.TILTING:
				result = "tilting";
				break;
			case DetectedActivity.UNKNOWN:
				result = "unknown";
				break;
		}

		return result;
	}

	/**
	 * Reads the string as pairs of variable-length values, latitude then longitude, each a signed
	 * difference from the previous point; the running sums divided by 100000 give each coordinate.
	 */
	public static List<LatLng> decodePoints(String encoded_points) {

		List<LatLng> pts = new ArrayList<>();
		int index = 0, len = encoded_points.length();
		int lat = 0, lng = 0;

		while (index < len) {
			int shift = 0, result = 0;
			int b;

			do {
				// Each character minus 63 gives a group whose low 5 bits are data, lowest group
				// first; a group of 32 or more means another follows. A string ending mid-value
				// throws StringIndexOutOfBoundsException from charAt.
				b = encoded_points.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			}
			while (b >= 32);

			// The lowest bit carries the sign: even results halve to a positive delta and odd ones
			// are inverted, e.g. 2 gives 1 and 3 gives ~1 = -2.
			int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
			lat += dlat;
			shift = 0;
			result = 0;

			do {
				b = encoded_points.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			}
			while (b >= 32);

			int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
			lng += dlng;

			// Sums are integer multiples of 0.00001 degrees, e.g. 3850000 becomes 38.5.
			pts.add(new LatLng(lat / 100000.0, lng / 100000.0));
		}

		return pts;
	}

	public static double roughDistBetweenPoints(LatLng pt1, LatLng pt2) {

		// Sum of the latitude and longitude differences in degrees; it is only good for ranking
		// nearness, not as metres.
		return Math.abs(pt1.latitude - pt2.latitude) + Math.abs(pt1.longitude - pt2.longitude);
	}

	public static boolean pointInPolygon(LatLng point, List<LatLng> path) {
		return pointInPolygon(point, path, true);
	}

	/**
	 * Determine the number of times a line from the point to any arbitrary fixed point crosses the polygon's path.
	 * Odd number then point inside.  Even then not.
	 */
	private static boolean pointInPolygon(LatLng point2test, List<LatLng> path, boolean polygonIsOpen) {

		int count = 0;
		// For a closed path the final vertex repeats the first and is skipped: with A,B,C,D,A the
		// loop runs i from 0 to 3 and the edge from D wraps to index 0, giving AB, BC, CD, DA.
		int numPoints = polygonIsOpen ? 0 : 1;
		for (int i = 0; i < path.size() - numPoints; i++) {
			LatLng start = path.get(i);
			int endIdx = (i + 1 < path.size() - numPoints) ? i + 1 : 0;
			LatLng end = path.get(endIdx);
			if (rayCrossesSegment(point2test, start, end)) {
				count++;
			}
		}

		// An empty path gives zero crossings and so counts as outside.
		return count % 2 == 1;
	}

	public static boolean pointInPolygon(LatLng point2test, Polygon polygon) {

		List<LatLng> path = polygon.getPoints();
		return pointInPolygon(point2test, path, false);
	}

	/**
	 * Whether a horizontal ray cast from the point crosses the segment between pt1 and pt2.
	 */
	private static boolean rayCrossesSegment(LatLng point, LatLng pt1, LatLng pt2) {
		double px = point.longitude;
		double py = point.latitude;
		double ax = pt1.longitude;
		double ay = pt1.latitude;
		double bx = pt2.longitude;
		double by = pt2.latitude;
		// The endpoints are ordered so that a is the lower one by latitude, which the span and
		// slope checks below rely on.
		if (ay > by) {
			ax = pt2.longitude;
			ay = pt2.latitude;
			bx = pt1.longitude;
			by = pt1.latitude;
		}
		if (px < 0 || ax < 0 || bx < 0) {
			px += 360;
			ax += 360;
			bx += 360;
		}
		// A point level with a vertex is nudged up so that a vertex shared by two edges is not
		// counted for both.
		if (py == ay || py == by) {
			py += 0.00000001;
		}
		// The ray runs toward larger longitude: there is no crossing when the point is outside the
		// edge's latitude span or east of both ends, and a sure crossing when it is west of both.
		if ((py > by || py < ay) || (px > Math.max(ax, bx))) {
			return false;
		}
		if (px < Math.min(ax, bx)) {
			return true;
		}

		// A vertical edge gets infinite slope; the ray crosses when the slope from a to the point
		// is at least the edge's slope.
		double red = (ax != bx) ? ((by - ay) / (bx - ax)) : Double.POSITIVE_INFINITY;
		double blue = (ax != px) ? ((py - ay) / (px - ax)) : Double.POSITIVE_INFINITY;

		return blue >= red;
	}
}
