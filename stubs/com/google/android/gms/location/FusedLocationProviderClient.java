// Stand-in for Google Play services' fused location client (play-services-location): this host has no
// Play services app, so the client hands on every fix the platform LocationManager reports (GPS and
// network for high accuracy, network otherwise) and answers the last known fix from it.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        try {
            for (String provider : locationManager.getAllProviders()) {
                boolean wanted = LocationManager.NETWORK_PROVIDER.equals(provider)
                        || (LocationManager.GPS_PROVIDER.equals(provider) && request.getPriority() == Priority.PRIORITY_HIGH_ACCURACY);
                if (wanted) {
                    // Every fix is asked for at once (0 ms, 0 m), so the request's interval
                    // settings are ignored here, unlike the real client, which honors them.
                    locationManager.requestLocationUpdates(provider, 0L, 0f, listener, looper != null ? looper : Looper.myLooper());
                }
            }
        } catch (SecurityException e) {
            locationManager.removeUpdates(listener);
            return Tasks.forException(e);
        }
        synchronized (listeners) {
            listeners.put(callback, listener);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    /** The newest last known fix of any provider, or null when there is none. */
    public Task<Location> getLastLocation() {
        Location best = null;
        try {
            for (String provider : locationManager.getAllProviders()) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(best);
    }
}
