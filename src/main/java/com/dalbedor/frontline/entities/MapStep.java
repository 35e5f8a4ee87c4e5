/*
 * One route step: its instruction text and start and end locations; AlertManager measures the
 * user's distance to startLocation to choose the step to announce.
 */
package com.dalbedor.frontline.entities;

import android.location.Location;

public class MapStep {
    public String description;
    public Location startLocation;
    public Location endLocation;

    public MapStep(String description, Location startLocation, Location endLocation) {
        this.description = description;
        this.startLocation = startLocation;
        this.endLocation = endLocation;
    }
}
