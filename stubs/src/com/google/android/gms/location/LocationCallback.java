/*
 * Stand-in for Play services' LocationCallback.
 */
package com.google.android.gms.location;

import android.location.LocationListener;

public abstract class LocationCallback {
    /** The platform listener that hands fixes on to this callback. */
    LocationListener listener;

    public void onLocationResult(LocationResult locationResult) {
    }
}
