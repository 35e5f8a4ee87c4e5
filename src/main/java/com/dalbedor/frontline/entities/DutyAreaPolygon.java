package com.dalbedor.frontline.entities;

import com.google.android.gms.maps.model.Polygon;

/**
 * Pairs a map Polygon with the name and description of the area it outlines.
 */
public class DutyAreaPolygon {
	public Polygon polygon;
	public String name;
	public String description;
	
	public DutyAreaPolygon(Polygon polygon, String name, String description){
		this.polygon = polygon;
		this.name = name;
		this.description = description;
	}

}
