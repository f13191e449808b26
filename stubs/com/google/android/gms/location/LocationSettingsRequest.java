// Stand-in for Google Play services' location settings request (play-services-location): collects the
// requests whose settings a caller would check.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class LocationSettingsRequest {

    /**
     * There is no build() here, unlike the real builder.
     */
    public static final class Builder {
        private final List<LocationRequest> requests = new ArrayList<>();

        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
            return this;
        }
    }
}
