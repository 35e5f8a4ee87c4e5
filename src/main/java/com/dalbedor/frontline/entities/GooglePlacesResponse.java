package com.dalbedor.frontline.entities;

import java.util.ArrayList;

/**
 * Mirrors a places search response: each result has its types, an address, a name and a geometry
 * whose location is held as float latitude and longitude.
 */
public class GooglePlacesResponse {
	public GSearchResult[] results;
	public String status;

	public class GSearchResult {
		public ArrayList<String> types;
		public String formattedAddress;
		public GGeometry geometry;
		public String name;

		public class GGeometry {
			public GLocation location;

			public class GLocation {
				public float lat;
				public float lng;
			}
		}
	}

}
