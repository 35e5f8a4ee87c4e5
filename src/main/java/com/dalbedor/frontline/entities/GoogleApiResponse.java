package com.dalbedor.frontline.entities;

/**
 * Mirrors the JSON of a directions response: routes made of legs made of steps, each step with
 * HTML instructions and start and end coordinates, plus an encoded overview polyline.
 */
public class GoogleApiResponse {
	public GRoute[] routes;
	public String status;

	public class GRoute {
		public GLeg[] legs;
		public String summary;
		public GOverviewPolyline overview_polyline;

		public class GOverviewPolyline {
			public String points;
		}

		public class GLeg {
			public GStep[] steps;

			public class GStep {
				public String html_instructions;
				public GLatLng start_location;
				public GLatLng end_location;

				public class GLatLng {
					public double lat;
					public double lng;
				}
			}
		}
	}
}
