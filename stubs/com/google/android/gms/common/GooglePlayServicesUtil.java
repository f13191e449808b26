// Stand-in for Google Play services' availability check (play-services-base): this host has no Play
// services app to bind to, so Play services count as present.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }
}
