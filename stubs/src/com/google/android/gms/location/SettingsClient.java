/*
 * Stand-in for Play services' SettingsClient: the check fails when the platform provider of any
 * request is off.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

public class SettingsClient {
    private LocationManager locationManager;

    SettingsClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> checkLocationSettings(LocationSettingsRequest settingsRequest) {
        for (LocationRequest request : settingsRequest.requests) {
            if (!locationManager.isProviderEnabled(request.getProvider())) {
                return new Task<>(null, new Exception("Location provider " + request.getProvider() + " is off."));
            }
        }
        return new Task<>(null, null);
    }
}
