/*
 * Handles taps on notifications posted by RemoteNotificationFirebaseService. It puts the two
 * string extras of the tapped intent into one JSON string and saves it in private
 * SharedPreferences. It then launches the app's launcher activity and sends a local on-tap
 * broadcast with no extras, so listeners in the process have to read the saved value. Each tap
 * overwrites the value saved before it.
 */
package com.oracle.ofsc.notification;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class RemoteNotificationOpenReceiver extends BroadcastReceiver {
    /**
     * Callback function to handle intent from native notification
     *
     * @param context Application context
     * @param intent  Pressed notification intent
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        Map<String, String> tappedNotificationData = new HashMap<>();
        String extra = "actions-tap";

        tappedNotificationData.put(extra, intent.getStringExtra(extra));
        tappedNotificationData.put("tappedNotificationExtras",
                intent.getStringExtra("tappedNotificationExtras"));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        JSONObject jsonData = new JSONObject(tappedNotificationData);
        String notificationDataString = jsonData.toString();

        SharedPreferences prefs = context.getSharedPreferences("com.oracle.ofsc.notification.remotenotificationopenreceiver", Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk later, so code
        // reading these preferences after the broadcast below already sees the new value.
        prefs.edit().putString("notification-data-key", notificationDataString).apply();

        PackageManager packageManager = context.getPackageManager();
        Intent appIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());

        // getLaunchIntentForPackage can return null. In that case no activity is started, but the
        // broadcast is still sent.
        if (appIntent != null) {
            // NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TOP reuses
            // an existing launcher activity and clears the activities above it.
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(appIntent);
        }

        Intent callbackIntent = new Intent("com.oracle.ofsc.notification.on-tap");
        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(context);
        localBroadcaster.sendBroadcast(callbackIntent);
    }
}
