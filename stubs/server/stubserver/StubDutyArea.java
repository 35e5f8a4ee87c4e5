// Stand-in for the app's server: a duty area (geofence polygon), sent as DutyArea by /user/geofences
// and inside UserData.
package stubserver;

import java.util.ArrayList;

public final class StubDutyArea {
	public static final int TYPE_NOTIFICATION = 1;
	public static final int TYPE_DUTY_ZONE = 2;

	public String title;
	public String url;
	public String description;
	public int type;
	public ArrayList<Point> coords = new ArrayList<Point>();

	/** latLng holds the polygon's corners as latitude, longitude pairs. */
	public StubDutyArea(String title, String description, int type, double... latLng) {
		this.title = title;
		this.description = description;
		this.type = type;
		for (int i = 0; i + 1 < latLng.length; i += 2) {
			coords.add(new Point((float) latLng[i], (float) latLng[i + 1]));
		}
	}

	public static final class Point {
		public float latitude;
		public float longitude;

		Point(float latitude, float longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}
}
