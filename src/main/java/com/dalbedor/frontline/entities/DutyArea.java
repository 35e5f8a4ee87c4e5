package com.dalbedor.frontline.entities;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Describes an area with a title, url and description, an int type code (TYPE_NOTIFICATION or
 * TYPE_DUTY_ZONE) and the list of its boundary points.
 */
public class DutyArea {
    public static final int TYPE_NOTIFICATION = 1;
    public static final int TYPE_DUTY_ZONE = 2;

    public String title;
    public String url;
    public String description;

    public int type;

    public ArrayList<DutyAreaPoint> coords;


    /**
     * Converts each float point to a LatLng in list order; coords must be non-null, and an empty
     * list gives an empty result.
     */
    public ArrayList<LatLng> getAreaPoints() {
		ArrayList<LatLng> result = new ArrayList<LatLng>();
		for (DutyAreaPoint point : coords) {
			result.add(new LatLng(point.latitude, point.longitude));
		}
		return result;
	}

    public class DutyAreaPoint {
        public float latitude;
        public float longitude;
    }


}
