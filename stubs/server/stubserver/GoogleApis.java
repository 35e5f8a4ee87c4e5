// Stand-in for Google's Directions and Places web APIs: a straight-line route cut into steps, and a
// nearby search over the caller's place list, answered in Google's JSON shapes.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class GoogleApis {

	private static final double EARTH_RADIUS_METRES = 6371000;
	private static final double STEP_METRES = 250;
	private static final int MAX_STEPS = 5;
	private static final String[] COMPASS = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};

	private GoogleApis() {
	}

	/** /directions/json?origin=lat,lng&destination=lat,lng */
	static JsonObject directions(Map<String, String> query) {
		double[] origin = latLng(query.get("origin"));
		double[] destination = latLng(query.get("destination"));
		JsonObject answer = new JsonObject();
		JsonArray routes = new JsonArray();
		answer.add("routes", routes);
		if (origin == null || destination == null) {
			answer.addProperty("status", "INVALID_REQUEST");
			return answer;
		}
		// The route here is a straight line cut into at most five steps of about 250 m, while
		// Google follows roads and also gives each step and leg a distance and duration.
		double metres = distance(origin, destination);
		int stepCount = Math.max(1, Math.min(MAX_STEPS, (int) Math.ceil(metres / STEP_METRES)));
		String heading = COMPASS[(int) Math.round(bearing(origin, destination) / 45) % 8];

		JsonArray steps = new JsonArray();
		for (int i = 0; i < stepCount; i++) {
			double[] start = between(origin, destination, (double) i / stepCount);
			double[] end = between(origin, destination, (double) (i + 1) / stepCount);
			String instruction = (i == 0 ? "Head <b>" : "Continue <b>") + heading + "</b>"
					+ (i == stepCount - 1 ? "<div>Destination will be ahead</div>" : "");
			JsonObject step = new JsonObject();
			step.addProperty("html_instructions", instruction);
			step.add("start_location", location(start));
			step.add("end_location", location(end));
			steps.add(step);
		}
		List<double[]> path = new ArrayList<double[]>();
		for (int i = 0; i <= stepCount; i++) {
			path.add(between(origin, destination, (double) i / stepCount));
		}
		JsonObject leg = new JsonObject();
		leg.add("steps", steps);
		JsonArray legs = new JsonArray();
		legs.add(leg);
		JsonObject overview = new JsonObject();
		overview.addProperty("points", encodePolyline(path));
		JsonObject route = new JsonObject();
		// Google's summary names the main roads taken; here it only names the compass heading.
		route.addProperty("summary", "Straight " + heading);
		route.add("legs", legs);
		route.add("overview_polyline", overview);
		routes.add(route);
		answer.addProperty("status", "OK");
		return answer;
	}

	/**
	 * /place/nearbysearch/json?location=lat,lng&radius=m[&types=a|b][&keyword=k]: the places within
	 * the radius that have one of the types and contain the keyword (name, address or type), nearest first.
	 */
	static JsonObject nearbySearch(Map<String, String> query, List<StubPlace> places) {
		JsonObject answer = new JsonObject();
		JsonArray results = new JsonArray();
		answer.add("results", results);
		final double[] centre = latLng(query.get("location"));
		if (centre == null || query.get("radius") == null) {
			answer.addProperty("status", "INVALID_REQUEST");
			return answer;
		}
		// There is no upper limit here, whereas Google allows a radius of at most 50,000 metres.
		double radius = Double.parseDouble(query.get("radius"));
		List<String> types = query.get("types") == null ? null : Arrays.asList(query.get("types").split("\\|"));
		String keyword = query.get("keyword") == null ? null : query.get("keyword").toLowerCase(Locale.ENGLISH);
		List<StubPlace> found = new ArrayList<StubPlace>();
		for (StubPlace place : places) {
			double[] point = {place.latitude, place.longitude};
			if (distance(centre, point) <= radius
					&& (types == null || !Collections.disjoint(types, place.types))
					&& (keyword == null || (place.name + " " + place.address + " " + place.types).toLowerCase(Locale.ENGLISH).contains(keyword))) {
				found.add(place);
			}
		}
		// Results come nearest first here; Google ranks them by prominence unless rankby=distance
		// is asked for.
		Collections.sort(found, new Comparator<StubPlace>() {
			@Override
			public int compare(StubPlace a, StubPlace b) {
				return Double.compare(distance(centre, new double[]{a.latitude, a.longitude}), distance(centre, new double[]{b.latitude, b.longitude}));
			}
		});
		for (StubPlace place : found) {
			JsonObject result = new JsonObject();
			// Google's nearby search gives the address as vicinity and adds fields such as
			// place_id, which this answer leaves out.
			result.addProperty("name", place.name);
			// The app's GooglePlacesResponse reads the address under this name.
			result.addProperty("formattedAddress", place.address);
			JsonArray placeTypes = new JsonArray();
			for (String type : place.types) {
				placeTypes.add(new JsonPrimitive(type));
			}
			result.add("types", placeTypes);
			JsonObject geometry = new JsonObject();
			geometry.add("location", location(new double[]{place.latitude, place.longitude}));
			result.add("geometry", geometry);
			results.add(result);
		}
		answer.addProperty("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
		return answer;
	}

	/** Google's encoded polyline: each coordinate delta in 1e-5 degrees, zig-zag, 5-bit chunks + 63. */
	static String encodePolyline(List<double[]> points) {
		StringBuilder encoded = new StringBuilder();
		long previousLat = 0;
		long previousLng = 0;
		for (double[] point : points) {
			long lat = Math.round(point[0] * 1e5);
			long lng = Math.round(point[1] * 1e5);
			encodeValue(lat - previousLat, encoded);
			encodeValue(lng - previousLng, encoded);
			previousLat = lat;
			previousLng = lng;
		}
		return encoded.toString();
	}

	private static void encodeValue(long value, StringBuilder encoded) {
		long shifted = value < 0 ? ~(value << 1) : value << 1;
		while (shifted >= 0x20) {
			encoded.append((char) ((0x20 | (shifted & 0x1f)) + 63));
			shifted >>= 5;
		}
		encoded.append((char) (shifted + 63));
	}

	private static double[] latLng(String text) {
		if (text == null) {
			return null;
		}
		String[] parts = text.split(",");
		try {
			return parts.length == 2 ? new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static double distance(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]);
		double dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS_METRES * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	private static double bearing(double[] a, double[] b) {
		double lat1 = Math.toRadians(a[0]);
		double lat2 = Math.toRadians(b[0]);
		double dLng = Math.toRadians(b[1] - a[1]);
		double degrees = Math.toDegrees(Math.atan2(Math.sin(dLng) * Math.cos(lat2),
				Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng)));
		return (degrees + 360) % 360;
	}

	private static double[] between(double[] a, double[] b, double fraction) {
		return new double[]{a[0] + (b[0] - a[0]) * fraction, a[1] + (b[1] - a[1]) * fraction};
	}

	private static JsonObject location(double[] point) {
		JsonObject location = new JsonObject();
		location.addProperty("lat", point[0]);
		location.addProperty("lng", point[1]);
		return location;
	}
}
