/*
 * Stand-in for Play services' LocationResult: one update from the platform.
 */
package com.google.android.gms.location;

import android.location.Location;

public class LocationResult {
    private Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }
}
