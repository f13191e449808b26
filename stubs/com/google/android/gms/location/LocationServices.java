// Stand-in for Google Play services' location entry point (play-services-location): this host has no
// Play services app, so the fused client it hands out reads the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
