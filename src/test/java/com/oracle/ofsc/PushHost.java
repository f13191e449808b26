/*
 * Simulates the push service and the notification shade. push builds a MESSAGING_EVENT intent,
 * aims it at the service in the app that handles that action, copies each data entry into a string
 * extra and starts the service. active reads the notifications posted through NotificationManager.
 * notifications and tap build on active to print the list or to act on one entry. The class holds
 * no state, and its constructor is private, so only the static methods are used.
 */
package com.oracle.ofsc;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * The push service and the notification shade for the console and the tests (notifications).
 */
final class PushHost {

    private PushHost() {
    }

    /** The push service delivers a data message to the app's messaging service. */
    static void push(AppHost host, JSONObject data) throws Exception {
        // setPackage limits the lookup to the app's own package, so resolveService finds the
        // service the app declares for this action; the app must declare one.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(host.app.getPackageName());
        ResolveInfo info = host.app.getPackageManager().resolveService(intent, 0);
        // The resolved class name makes the intent explicit before startService.
        intent.setClassName(host.app, info.serviceInfo.name);
        // nanoTime gives each delivered message a different message id.
        intent.putExtra("google.message_id", "0:" + System.nanoTime());
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            intent.putExtra(key, data.getString(key));
        }
        host.app.startService(intent);
        host.print("push delivered");
    }

    static StatusBarNotification[] active(AppHost host) {
        return ((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    /** Prints the notifications the app has posted, as the shade shows them. */
    static void notifications(AppHost host) {
        StatusBarNotification[] posted = active(host);
        for (StatusBarNotification sbn : posted) {
            Notification n = sbn.getNotification();
            // The group and the summary text are printed only when set, and summary notifications
            // are marked "(summary)".
            host.print("notification " + sbn.getId() + " channel " + n.getChannelId()
                    + (n.getGroup() != null ? " group " + n.getGroup() : "")
                    + ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0 ? " (summary)" : "")
                    + " \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\""
                    + (n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT) != null
                    ? " summary \"" + n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT) + "\"" : ""));
        }
        // An empty shade prints a single "no notifications" line.
        if (posted.length == 0) {
            host.print("no notifications");
        }
    }

    /** The user taps a posted notification: its content intent is sent, an auto-cancel one goes away. */
    static void tap(AppHost host, int id) throws Exception {
        for (StatusBarNotification sbn : active(host)) {
            Notification n = sbn.getNotification();
            if (sbn.getId() == id) {
                host.print("tapped notification " + id);
                // An auto-cancel notification is removed before its content intent is sent, as a
                // tap in the shade would do.
                if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    ((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
                }
                if (n.contentIntent != null) {
                    n.contentIntent.send();
                }
                // Only the first notification with a matching id is acted on.
                return;
            }
        }
        // Reached only when no posted notification has that id.
        host.print("no notification " + id);
    }
}
