// Stand-in for Google Play services' location callback (play-services-location): receives the fixes
// the fused client hands on.
package com.google.android.gms.location;

/**
 * Lacks onLocationAvailability, unlike the real callback.
 */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
