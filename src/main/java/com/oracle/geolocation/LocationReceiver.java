/*
 * Handles two kinds of broadcast for the gatherer service. A rate broadcast copies the new
 * interval and accuracy flag into GathererService's static fields and requests fused location
 * updates again, so the new settings take effect. Any other broadcast reads whether the GPS and
 * network providers are enabled, and logs a location_auth_change event only when that pair differs
 * from the one last stored in GathererService.locationJson.
 */
package com.oracle.geolocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.BaseBundle;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.EventLogger;

public final class LocationReceiver
        extends BroadcastReceiver
{
    public final GathererService service;

    public LocationReceiver(GathererService service)
    {
        this.service = service;
    }

    @Override
    public final synchronized void onReceive(Context context, Intent intent)
    {
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        if (Objects.equals(intent.getAction(), GathererService.rateAction))
        {
            BaseBundle extras = intent.getExtras();

            GathererService.intervalSeconds = extras.getInt("rate");
            GathererService.highAccuracy = extras.getBoolean("isDynamicRateActive");
            /*
             * restart location updates with the new rate
             */
            if (service.fusedClient != null)
            {
                // The old request is removed first so it does not keep running alongside the new
                // one at the previous rate.
                service.fusedClient.removeLocationUpdates(service.fusedCallback);
            }

            service.requestFusedUpdates(service.fusedCallback);
            return;
        }


        boolean gpsState = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean nwState = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);


        JSONObject geoStatus = new JSONObject();
        try
        {
            // Example: GPS on and network off gives {"gps":"ga","nw":"nd"}.
            geoStatus.put("gps", gpsState ? "ga" : "gd");
            geoStatus.put("nw", nwState ? "na" : "nd");
        }
        catch (JSONException e)
        {
            EventLogger.logRouteEvent(context, "OfscGeolocation Gatherer Service", "getReceiver :" + e.getMessage());
        }
        // The two are compared as JSON text, so an unchanged pair returns here without logging or
        // storing anything.
        if (GathererService.locationJson.toString().equals(geoStatus.toString())) {
            return;
        }

        GathererService.locationJson = geoStatus;


        String event = "location_auth_change";
        EventLogger.logEvent(event, geoStatus);
    }
}
