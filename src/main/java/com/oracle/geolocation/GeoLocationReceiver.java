/*
 * Restarts the location services through RestartHelper for every broadcast it receives, whatever
 * the intent holds.
 */
package com.oracle.geolocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.RestartHelper;

public class GeoLocationReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        RestartHelper.restart(context, 2);
    }
}
