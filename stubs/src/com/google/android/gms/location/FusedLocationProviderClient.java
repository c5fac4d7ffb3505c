/*
 * Stand-in for Play services' FusedLocationProviderClient, handing on to the platform's
 * LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {
    private LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The newest fix that any platform provider holds, or null when none does; a refused
     * permission is the task's failure.
     */
    public Task<Location> getLastLocation() {
        try {
            Location lastLocation = null;
            for (String provider : locationManager.getAllProviders()) {
                Location location = locationManager.getLastKnownLocation(provider);
                // Picks the platform provider fix with the newest time, while Play services
                // returns the fused provider's own last fix.
                if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                    lastLocation = location;
                }
            }
            return new Task<>(lastLocation, null);
        } catch (SecurityException e) {
            return new Task<>(null, e);
        }
    }

    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        callback.listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(location));
            }
        };
        locationManager.requestLocationUpdates(request.getProvider(), request.getInterval(), 0, callback.listener, looper);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        locationManager.removeUpdates(callback.listener);
    }
}
