/*
 * Posts Firebase push messages as native notifications, but only while the app's process is not in
 * the foreground, and passes refreshed push tokens on as a local broadcast. onMessageReceived
 * checks the process importance, wraps the message in a RemoteNotificationDataProvider and hands
 * it to showNotification. showNotification may post a group summary, then posts a single
 * notification whose tap is sent as a broadcast to RemoteNotificationOpenReceiver. Before the
 * single notification is posted, a filter from buildMainTapActions is passed to
 * NotificationCenter.clearNotificationsByFilter. Most caught failures are logged through
 * EventLogger and are not rethrown.
 */
package com.oracle.ofsc.notification;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import unnamed.NotificationCenter;
import unnamed.NotificationChannelSettings;
import unnamed.NotificationException;
import unnamed.NotificationManagerProvider;
import unnamed.RemoteNotificationDataProvider;
import unnamed.EventLogger;

public class RemoteNotificationFirebaseService extends FirebaseMessagingService {
    /**
     * Filter names for the main tap action. buildMainTapActions keeps each full path as the filter
     * "name" and reads its value from the key after the last slash, so "actions/mainTap/id" takes
     * the mainTap object's "id". Adding a path adds a filter entry and makes that key required.
     */
    public static final String[] mainTapPaths = {
            "actions/mainTap/id",
            "actions/mainTap/module"
    };

    /**
     * Tag passed to EventLogger with every error this service logs.
     */
    public final String logTag = "RemoteNotificationFirebaseService";

    /**
     * Build formatted 'main tap' actions object from request
     *
     * @param actions Source data
     * @return Formatted JSON array
     * @throws JSONException If can't read data from request object
     */
    public static JSONArray buildMainTapActions(JSONObject actions) throws JSONException {
        // Holds one {name, value} object per mainTapPaths entry, in array order. For example,
        // {"id":"7","module":"x"} gives
        // [{"name":"actions/mainTap/id","value":"7"},{"name":"actions/mainTap/module","value":"x"}].
        JSONArray result = new JSONArray();

        for (String mainTapPath : mainTapPaths) {
            JSONObject actionRuleAction = new JSONObject();

            actionRuleAction.put("name", mainTapPath);

            String[] pathParts = mainTapPath.split("/");
            // getString throws JSONException when the key is missing, so a mainTap without "id" or
            // "module" produces no filter at all and the exception reaches the caller.
            actionRuleAction.put("value", actions.getString(pathParts[pathParts.length - 1]));

            result.put(actionRuleAction);
        }

        return result;
    }

    /**
     * Build and display native group and single notification if pushed remote message is correct
     *
     * @param notificationData Notification data
     */
    public final void showNotification(RemoteNotificationDataProvider notificationData) {
        // The channel id, name and group key come from the message data and go to
        // NotificationManagerProvider, which returns the manager used for both notifications
        // below.
        NotificationChannelSettings channelSettings = new NotificationChannelSettings();
        channelSettings.channelId = notificationData.defaultChannelId;
        channelSettings.channelName = notificationData.defaultChannelName;
        channelSettings.groupKey = notificationData.groupName;
        NotificationManager notificationManager = new NotificationManagerProvider(this, channelSettings).getNotificationManager();

        // Without a manager nothing can be posted, so the error is logged and neither notification
        // is shown.
        if (notificationManager == null) {
            EventLogger.logErrorEvent(this, "remote_notification_event",
                    logTag, "sendNotification - Unable to notify: Notification Manager is null");
            return;
        }

        // The group summary needs both the group name and its summary text; without them only
        // the single notification below is posted.
        if (!TextUtils.isEmpty(notificationData.groupName)
                && !TextUtils.isEmpty(notificationData.summaryText)) {
            // The small icon is looked up by resource name at runtime, and getIdentifier returns 0
            // if the drawable is absent. The InboxStyle summary text is what the collapsed group
            // shows.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationData.defaultChannelId)
                    .setSmallIcon(getResources().getIdentifier("ofsc_mobile_notification_small_icon", "drawable", getPackageName()))
                    .setGroup(notificationData.groupName)
                    .setGroupSummary(true)
                    .setStyle(new NotificationCompat.InboxStyle().setSummaryText(notificationData.summaryText))
                    .setAutoCancel(true);

            try {
                // The summary carries only "source" in its "ofsc_extras" JSON, not the full
                // extras. If "source" is missing, getString throws and the summary is posted
                // without extras.
                JSONObject groupExtras = new JSONObject().put("source", notificationData.extras.getString("source"));
                builder.getExtras().putString("ofsc_extras", groupExtras.toString());
            } catch (JSONException e) {
                e.getMessage();
            }

            // The summary's id comes from the group name hash, so a repeated group replaces the
            // same summary instead of stacking.
            notificationManager.notify(notificationData.groupName.hashCode(), builder.build());
        } else {
            // Reached when the group name or summary text is empty. The single notification below
            // is still attempted.
            EventLogger.logErrorEvent(this, "remote_notification_event",
                    logTag, "sendGroupNotificationIfNeeded : Notification text/ title is empty.");
        }

        // Either a title or a body is enough to post the single notification.
        if (!TextUtils.isEmpty(notificationData.title)
                || !TextUtils.isEmpty(notificationData.body)) {

            // Explicit intent to the receiver. The "actions-tap" and "tappedNotificationExtras"
            // keys set below are the ones RemoteNotificationOpenReceiver reads.
            Intent openIntent = new Intent(notificationData.context, RemoteNotificationOpenReceiver.class);

            try {
                JSONObject tappedNotificationData = new JSONObject();

                tappedNotificationData.put("source", notificationData.source);
                // org.json drops a key whose value is put as null, so "mainTap" is left out when
                // the provider has none. If mainTap is not valid JSON, the constructor throws, and
                // neither extra is added to openIntent.
                tappedNotificationData.put("mainTap", notificationData.mainTap != null ? new JSONObject(notificationData.mainTap) : null);
                openIntent.putExtra("actions-tap", tappedNotificationData.toString());
                openIntent.putExtra("tappedNotificationExtras", notificationData.extras.toString());
            } catch (JSONException e) {
                String errorMessage = "getPendingIntent - Unable to form tapped notification data :"
                        + e.getLocalizedMessage();

                EventLogger.logErrorEvent(notificationData.context, "remote_notification_event",
                        "RemoteNotificationDataProvider", errorMessage);
            }

            // The request code is messageId.hashCode(), so each message id gets its own
            // PendingIntent. FLAG_UPDATE_CURRENT makes a repeated id refresh the extras of the
            // existing one.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationData.defaultChannelId)
                    .setSmallIcon(getResources().getIdentifier("ofsc_mobile_notification_small_icon", "drawable", getPackageName()))
                    .setContentIntent(PendingIntent.getBroadcast(notificationData.context, notificationData.messageId.hashCode(), openIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .setContentTitle(notificationData.title)
                    .setContentText(notificationData.body)
                    .setGroup(notificationData.groupName)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationData.body)
                            .setSummaryText(notificationData.summaryText))
                    .setAutoCancel(true);
            // The full extras are stored so the block below can read "actions" back from the built
            // notification.
            builder.getExtras().putString("ofsc_extras", notificationData.extras.toString());
            Notification notification = builder.build();

            try {
                NotificationCenter notificationCenter = new NotificationCenter(this);
                JSONArray actionsFilters = new JSONArray();
                // Expects nested JSON strings: "ofsc_extras" holds "actions" as a string, which
                // holds "mainTap" as a string. A missing key or a parse failure at any level
                // reaches the broad catch, is logged, and the new notification is still posted.
                String ofscExtras = (String) notification.extras.get("ofsc_extras");
                JSONObject extras = new JSONObject(ofscExtras);
                JSONObject actions = new JSONObject(extras.getString("actions"));
                JSONObject mainTap = new JSONObject(actions.getString("mainTap"));
                actionsFilters = buildMainTapActions(mainTap);
                // Runs before notify, so only notifications posted earlier can match the filter,
                // never the one being built.
                notificationCenter.clearNotificationsByFilter(actionsFilters);
            } catch (Exception e) {
                EventLogger.logErrorEvent(this, "remote_notification_event",
                        logTag, "clearExistingNotification : " + e.getLocalizedMessage());
            }

            // Keyed by the message id hash, so a redelivered message id updates its notification
            // instead of adding another.
            notificationManager.notify(notificationData.messageId.hashCode(), notification);
        } else {
            EventLogger.logErrorEvent(this, "remote_notification_event",
                    logTag, "sendSingleNotificationIfNeeded : Notification text/ title is empty.");
        }
    }

    /**
     * Callback function when new message has been received
     *
     * @param remoteMessage Incoming Firebase remote message
     */
    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        // getMyMemoryState fills in this process's importance. Any value other than
        // IMPORTANCE_FOREGROUND counts as background.
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        boolean isAppInBackground = appProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;

        if (!isAppInBackground) {
            // In the foreground the message is dropped here, with nothing posted or logged.
            return;
        }

        try {
            // Building the provider or showing the notification may throw IllegalStateException or
            // NotificationException. Both are logged; other exceptions are not caught here.
            RemoteNotificationDataProvider notificationData = new RemoteNotificationDataProvider(this, remoteMessage);
            showNotification(notificationData);
        } catch (IllegalStateException | NotificationException e) {
            String errorMessage = "onMessageReceived : Unable to handle remote message - " + e.getLocalizedMessage();
            EventLogger.logErrorEvent(this, "remote_notification_event",
                    logTag, errorMessage);
        }
    }

    /**
     * Callback function when push token has been updated
     *
     * @param token Updated token
     */
    @Override
    public final void onNewToken(String token) {
        // Only receivers registered with LocalBroadcastManager inside this process get the token,
        // under the "token" extra.
        Intent intent = new Intent("com.oracle.ofsc.notification.on-new-token");
        intent.putExtra("token", token);

        LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(this);
        localBroadcaster.sendBroadcast(intent);
    }
}
