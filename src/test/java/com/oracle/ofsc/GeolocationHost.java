package com.oracle.ofsc;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import geolocationserver.GeolocationServer;

/**
 * The console's geolocation inputs: fixes from the device's location providers, the stand-in
 * geolocation server, the local points table, and the system stopping a service.
 */
public class GeolocationHost {

    /**
     * Shared by all console commands; started by the first geoserver call and kept afterwards.
     */
    static GeolocationServer server;

    /** A fix from the device's GPS, as the location provider reports it now; none while GPS is off. */
    public static Location location(AppHost host, double latitude, double longitude, float accuracy) {
        if (!host.app.getSystemService(LocationManager.class).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            host.print("gps is off: no fix");
            return null;
        }
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Both the wall clock and elapsed realtime are stamped now, so the fix is fresh by either
        // clock.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(host.app.getSystemService(LocationManager.class)).simulateLocation(location);
        host.print("gps fix " + latitude + ", " + longitude + " accuracy " + accuracy + " m");
        return location;
    }

    /** Turns a location provider ("gps", "network") on or off in the device's settings. */
    public static void provider(AppHost host, String name, boolean enabled) {
        shadowOf(host.app.getSystemService(LocationManager.class)).setProviderEnabled(name, enabled);
        host.print("provider " + name + (enabled ? " on" : " off"));
    }

    /**
     * "geoserver [port]": starts the stand-in once (on a free port if none is given) and trusts it;
     * "geoserver rate <n|off>" sets the rate its answers carry.
     */
    public static void geoserver(AppHost host, String args) throws Exception {
        // For empty args words[0] is empty and matches neither a port nor "rate", so the server
        // starts on a free port.
        String[] words = args.trim().split("\\s+");
        if (server == null) {
            server = new GeolocationServer();
            server.out = host::print;
            // Port 0 asks for any free port.
            server.start(words[0].matches("\\d+") ? Integer.parseInt(words[0]) : 0);
            server.trustOnThisDevice();
        }
        // The first call may already be a rate command; the server is started first and the rate
        // is then applied.
        if (words[0].equals("rate")) {
            // "off" becomes null, so answers carry no rate at all.
            server.rate = words[1].equals("off") ? null : Integer.valueOf(words[1]);
        }
        host.print("geolocation server " + server.url() + " (" + server.items.size() + " items received, rate "
                + server.rate + ")");
    }

    /** Prints the app's local points table. */
    public static void points(AppHost host) {
        SQLiteDatabase database = SQLiteDatabase.openDatabase(host.app.getDatabasePath("ofsc_points.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = database.rawQuery("SELECT _id, user_id, time, latitude, longitude, accuracy FROM point", null)) {
            host.print(cursor.getCount() + " points");
            while (cursor.moveToNext()) {
                host.print("  " + DatabaseUtils.dumpCurrentRowToString(cursor).replaceAll("\\s+", " "));
            }
        } finally {
            database.close();
        }
    }

    /** The system stops a running service of the app, by its class's simple name. */
    public static void stop(AppHost host, String simpleName) {
        // Stops only the first service whose simple name matches. Returning right away also avoids
        // going on through a map that the stop may have changed.
        for (Class<?> cls : host.services.keySet()) {
            if (cls.getSimpleName().equals(simpleName)) {
                host.stopService(new ComponentName(host.app, cls));
                return;
            }
        }
        host.print("no running service " + simpleName);
    }
}
