// Stand-in for Google's Places web API: one place the nearby search can find.
package stubserver;

import java.util.Arrays;
import java.util.List;

public final class StubPlace {
	public final String name;
	public final String address;
	public final double latitude;
	public final double longitude;
	public final List<String> types;

	public StubPlace(String name, String address, double latitude, double longitude, String... types) {
		this.name = name;
		this.address = address;
		this.latitude = latitude;
		this.longitude = longitude;
		this.types = Arrays.asList(types);
	}
}
