/*
 * Activity opened by the tap PendingIntent that MobileNotification.buildTapIntent builds. onCreate
 * records the tap: it adds the notification id, and the source if there is one, to the main tap
 * JSON, writes any "url" to a private file named handle-url, stores the JSON in
 * NotificationDatabase with state 1, and closes the database. onResume brings the app's launcher
 * activity to the front, sends the local tap broadcast that MobileNotification's receiver listens
 * for, and finishes, so this activity never stays on screen.
 */
package com.oracle.ofsc.notification.legacy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.NotificationDatabase;

public class ResultActivity extends Activity {
    /**
     * Handles incoming intent of pressed push to be able to recognize main tap action
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent activityIntent = getIntent();
        Bundle extras = activityIntent.getExtras();

        // getLong returns 0 when the extra is missing, and 0 still passes the check below.
        long notificationId = extras.getLong("notificationId");

        if (notificationId >= 0) {
            NotificationDatabase store = new NotificationDatabase(getApplicationContext());
            String mainTap = extras.getString("mainTap");
            String url = "";

            // Without a mainTap nothing is stored or written, but the database is still closed.
            if (mainTap != null && !(mainTap.isEmpty())) {
                try {
                    JSONObject mainTapObj = new JSONObject(mainTap);

                    JSONObject result;
                    String source = extras.getString("source");
                    // Two shapes are stored. With mainTap {"module":"m"}, id 3 and source "s", the
                    // result is {"mainTap":{"module":"m"},"notificationId":3,"source":"s"};
                    // without a source it is {"module":"m","notificationId":3}.
                    if (source != null && !source.isEmpty()) {
                        result = new JSONObject();
                        result.put("mainTap", mainTapObj);
                        result.put("notificationId", notificationId);
                        result.put("source", source);
                    } else {
                        mainTapObj.put("notificationId", notificationId);
                        result = mainTapObj;
                    }

                    mainTap = result.toString();

                    // The "url" is read from mainTap itself, which the wrapped form nests.
                    if (!mainTapObj.isNull("url")) {
                        url = mainTapObj.getString("url");
                    }
                } catch (JSONException e) {
                    String message = e.getMessage();
                }

                try {
                    if (!url.isEmpty()) {
                        // MODE_PRIVATE overwrites the file, so only the url of the latest tap is
                        // kept.
                        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput("handle-url", Context.MODE_PRIVATE));
                        BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);
                        bufferedWriter.write(url);
                        bufferedWriter.close();
                    }
                } catch (FileNotFoundException e) {
                    String message = e.getMessage();
                } catch (IOException e) {
                    String message = e.getMessage();
                }

                // Marks the row for this id with state 1 and stores the JSON text in it. No group
                // is given.
                store.updateNotification(null, 1, notificationId, mainTap);
            }

            SQLiteOpenHelper dbHelper = store.helper;
            if (dbHelper != null && store.writableDb != null) {
                dbHelper.close();
                store.writableDb.close();
            }
        }
    }

    /**
     * Brings the app to front and emits the local tap broadcast
     */
    @Override
    public final void onResume() {
        super.onResume();

        Context context = getApplicationContext();
        String packageName = context.getPackageName();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        if (launchIntent != null) {
            // REORDER_TO_FRONT brings an existing launcher activity forward instead of stacking a
            // new one, and SINGLE_TOP avoids recreating it if it is already on top.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(launchIntent);

            Intent intent = new Intent("com.oracle.ofsc.notification.local.tap");
            // setPackage limits the broadcast to this app, which matches the non-exported receiver
            // registered in MobileNotification.initialize.
            intent.setPackage(packageName);
            context.sendBroadcast(intent);
        }

        finish();
    }
}
