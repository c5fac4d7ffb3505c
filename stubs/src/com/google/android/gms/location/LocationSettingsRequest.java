/*
 * Stand-in for Play services' LocationSettingsRequest: the requests whose providers must be on.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class LocationSettingsRequest {
    List<LocationRequest> requests = new ArrayList<>();

    public static class Builder {
        private LocationSettingsRequest request = new LocationSettingsRequest();

        public Builder addLocationRequest(LocationRequest locationRequest) {
            request.requests.add(locationRequest);
            return this;
        }

        public LocationSettingsRequest build() {
            return request;
        }
    }
}
