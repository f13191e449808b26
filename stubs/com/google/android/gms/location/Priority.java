// Stand-in for Google Play services' location priorities (play-services-location).
package com.google.android.gms.location;

public final class Priority {

    /**
     * The real class also defines other priorities.
     */
    public static final int PRIORITY_HIGH_ACCURACY = 100;
}
