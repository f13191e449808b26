// Stand-in for Firebase Cloud Messaging's client (firebase-messaging): this host has no push service.
// The device's registration token is kept in a registry on the device (SharedPreferences); the first
// request issues a new random token and hands it to the app's messaging service, as FCM does.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseMessaging {

    static final String REGISTRY = "com.google.firebase.messaging";
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /** The default app's instance; like FirebaseApp, it takes the process's application. */
    public static FirebaseMessaging getInstance() {
        // Each call gives a new instance, unlike the real singleton; since the token lives in the
        // registry, all instances agree.
        return new FirebaseMessaging(ActivityThread.currentApplication());
    }

    public Task<String> getToken() {
        SharedPreferences registry = context.getSharedPreferences(REGISTRY, Context.MODE_PRIVATE);
        String token = registry.getString("token", null);
        if (token == null) {
            byte[] bytes = new byte[48];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            registry.edit().putString("token", token).commit();
            deliver(context, new Intent(ACTION_NEW_TOKEN).putExtra("token", token));
        }
        return Tasks.forResult(token);
    }

    /** Starts the app's messaging service (the one declaring MESSAGING_EVENT) with the intent. */
    static void deliver(Context context, Intent intent) {
        Intent query = new Intent(ACTION_MESSAGE).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveService(query, 0);
        if (info != null) {
            intent.setClassName(context, info.serviceInfo.name);
            context.startService(intent);
        }
    }
}
