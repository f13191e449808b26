/*
 * Cordova plugin behind a JavaScript notification API. execute can save a long-lived tap callback,
 * queue a local notification as a NotifyTask on Cordova's thread pool, return tapped notification
 * data, and cancel notifications by id list or by group. The NotificationDatabase in store is
 * shared state: group helpers write rows to it, ResultActivity records taps in its own instance,
 * and the delete actions read and remove ids. The static helpers take the plugin instance and
 * configure a NotificationCompat.Builder. initialize must run before execute, because it creates
 * store and registers the local tap receiver; onDestroy closes the database and unregisters that
 * receiver.
 */
package com.oracle.ofsc.notification.legacy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.NavUtils;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import unnamed.EventLogger;
import unnamed.NotificationData;
import unnamed.NotificationDatabase;
import unnamed.NotificationReceiver;
import unnamed.NotifyTask;

/**
 * Cordova plugin for local notifications. It keeps notification ids, groups and taps in a
 * NotificationDatabase.
 */
public class MobileNotification extends CordovaPlugin {
    /**
     * Created in initialize only if still null, and closed in onDestroy.
     */
    public NotificationDatabase store;
    /**
     * Registered in initialize for the local tap action and unregistered, then set to null, in
     * onDestroy. The null check prevents registering twice.
     */
    public NotificationReceiver localTapReceiver;
    /**
     * Callback from initNotificationLocalTapReceiver, kept open with keepCallback. initialize
     * resets it to null.
     */
    public CallbackContext localTapCallback;
    /**
     * Its context registers the tap receiver, and onDestroy unregisters through the same context.
     */
    public CordovaWebView webViewRef;

    /**
     * Android reads the first value as the delay, then alternates on and off. So this pattern
     * waits 1 s, buzzes 1 s, pauses 1 s, buzzes 1 s and pauses 1 s: two one-second buzzes.
     */
    public final static long[] vibratePattern = new long[]{
            1000, 1000,
            1000, 1000,
            1000
    };

    /**
     * Reports error for local notification plugin action
     *
     * @param errorMessage        Short error message
     * @param errorMessageDetails Detailed error message
     * @param callback            Callback from notification plugin action
     */
    public final void reportError(String errorMessage, String errorMessageDetails, CallbackContext callback) {
        // The log gets both parts, but JavaScript gets only the short message. For example,
        // ("Error occurs while JSON parsing", "x") logs "Error occurs while JSON parsing- x" and
        // returns just the first part to the callback.
        String errorContext = "remote_notification";
        String logTag = "MobileNotification";
        String errorText = errorMessage + "- " + errorMessageDetails;

        EventLogger.logErrorEvent(cordova.getContext(), errorContext, logTag, errorText);
        callback.error(errorMessage);
    }

    /**
     * Applies alert options to builder for current notification
     *
     * @param notification current notification builder
     * @param options      JSON object holding alert options
     * @throws JSONException if an option is missing
     */
    public static void applyAlertOptions(MobileNotification pluginInstance, NotificationCompat.Builder notification, JSONObject options) throws JSONException {
        // getBoolean and getString throw if a key is missing, so "vibrate", "lights", "sound" and
        // "lockScreenVisibility" are all required. A missing key stops the method with the earlier
        // options already applied.
        if (options.getBoolean("vibrate")) {
            notification.setVibrate(vibratePattern);
        }

        if (options.getBoolean("lights")) {
            // Red LED, 3000 ms on and 3000 ms off.
            notification.setLights(Color.RED, 3000, 3000);
        }

        if (options.getBoolean("sound")) {
            // setDefaults replaces any default flags with sound alone.
            notification.setDefaults(Notification.DEFAULT_SOUND);
        }

        String lockScreenVisibility = options.getString("lockScreenVisibility");
        // An empty value leaves visibility unset. Any other value not listed, "public" included,
        // gives VISIBILITY_PUBLIC.
        if (!lockScreenVisibility.isEmpty()) {
            switch (lockScreenVisibility) {
                case "secret":
                    notification.setVisibility(Notification.VISIBILITY_SECRET);
                    break;
                case "private":
                    notification.setVisibility(Notification.VISIBILITY_PRIVATE);
                    break;
                default:
                    notification.setVisibility(Notification.VISIBILITY_PUBLIC);
            }
        }
    }

    /**
     * Apply content data to builder for current notification
     *
     * @param notification current notification builder
     * @param content      JSON object holding content data
     * @throws JSONException if title or body is missing
     */
    public static void applyContent(MobileNotification pluginInstance, NotificationCompat.Builder notification, JSONObject content) throws JSONException {
        // Both keys must be present, or JSONException stops the method before anything is set.
        String title = content.getString("title");
        String body = content.getString("body");

        notification.setContentTitle(title);
        notification.setContentText(body);

        NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
        // BigTextStyle shows the whole body when the notification is expanded, where the content
        // text alone would be cut to one line.
        textStyle.bigText(body);
        notification.setStyle(textStyle);
    }

    /**
     * Apply priority options to builder for current notification
     *
     * @param notification current notification builder
     * @param priority     priority option (string)
     */
    public static void applyPriority(MobileNotification pluginInstance, NotificationCompat.Builder notification, String priority) {
        // An empty string keeps whatever priority the builder already has.
        if (priority.isEmpty()) {
            return;
        }

        // An unknown value maps to the default priority.
        switch (priority) {
            case "max":
                notification.setPriority(NotificationCompat.PRIORITY_MAX);
                break;
            case "high":
                notification.setPriority(NotificationCompat.PRIORITY_HIGH);
                break;
            case "low":
                notification.setPriority(NotificationCompat.PRIORITY_LOW);
                break;
            case "min":
                notification.setPriority(NotificationCompat.PRIORITY_MIN);
                break;
            default:
                notification.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }
    }

    /**
     * Builds and updates builder object with tap data
     *
     * @param notification   current notification builder
     * @param notificationId current notification ID
     * @param request        notification request
     */
    public static void buildTapIntent(MobileNotification pluginInstance, NotificationCompat.Builder notification, long notificationId, NotificationData request) throws JSONException {
        // Opening ResultActivity with NEW_TASK and CLEAR_TASK starts it in a fresh task, since the
        // PendingIntent may fire after the plugin's activity is gone.
        Intent resultIntent = new Intent(pluginInstance.cordova.getActivity(), ResultActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Intents that differ only in extras count as the same PendingIntent, but a per-id action
        // like "notificationCall42" keeps each notification's tap separate, even when two ids map
        // to the same request code.
        resultIntent.setAction("notificationCall" + notificationId);
        resultIntent.putExtra("notificationId", notificationId);

        if (request.extrasJson == null) {
            // Falls back to the request's "actions" object. getJSONObject throws if it is absent.
            request.extrasJson = request.json.getJSONObject("actions");
        }

        if (!request.extrasJson.isNull("mainTap")) {
            if (request.extrasJson == null) {
                request.extrasJson = request.json.getJSONObject("actions");
            }
            // Sent as a JSON string, which ResultActivity parses back into an object.
            resultIntent.putExtra("mainTap", request.extrasJson.getString("mainTap"));
        }

        if (request.tag != null) {
            // The tag reaches ResultActivity as "source", which makes it wrap mainTap together
            // with the id.
            resultIntent.putExtra("source", request.tag);
        }

        PendingIntent pendingIntent;

        Context context = pluginInstance.cordova.getActivity().getApplicationContext();
        List<Intent> priorIntents = new ArrayList<>();
        ComponentName target = new ComponentName(context, ResultActivity.class);

        int insertAt = priorIntents.size();
        Intent parent;
        try {
            parent = NavUtils.getParentActivityIntent(context, target);
            while (parent != null) {
                priorIntents.add(insertAt, parent);
                parent = NavUtils.getParentActivityIntent(context, parent.getComponent());
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
            throw new IllegalArgumentException(e);
        }

        priorIntents.add(resultIntent);
        // The request code is the id reduced modulo Integer.MAX_VALUE so it fits in an int. For
        // example, Integer.MAX_VALUE + 5 becomes 5.
        pendingIntent = PendingIntent.getActivity(pluginInstance.cordova.getActivity().getApplicationContext(),
                (int) (notificationId % Integer.MAX_VALUE), resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE);

        notification.setContentIntent(pendingIntent);
    }

    /**
     * Assigns the notification to its group and shows the group summary notification
     *
     * @param notification notification builder
     * @param group        group settings
     */
    public static void showGroupNotification(MobileNotification pluginInstance, NotificationCompat.Builder notification, long notificationId, JSONObject group) {
        try {
            // Without a "name" nothing is grouped and no summary is posted.
            if (!group.isNull("name")) {
                String groupName = group.getString("name");
                notification.setGroup(groupName);

                // Records this notification id against the group in the store.
                pluginInstance.store.updateNotification(groupName, 0, notificationId, null);

                String summaryText = group.isNull("summaryText") ? "" : group.getString("summaryText");
                NotificationCompat.Builder groupNotification = pluginInstance.createBuilder();
                // An empty JSONObject means the summary gets the small icon and accent color but
                // no large image.
                pluginInstance.applyIconAndImage(groupNotification, new JSONObject());

                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                style.setSummaryText(summaryText);
                groupNotification.setStyle(style);

                groupNotification.setGroup(groupName);
                groupNotification.setAutoCancel(true);
                groupNotification.setGroupSummary(true);

                // The summary id comes from the group's pending id, so later notifications in the
                // same group repost over the one summary instead of stacking new ones.
                long groupNotificationId = pluginInstance.getOrCreateNotificationId(groupName);
                NotificationManager notificationManager = pluginInstance.getNotificationManager();
                notificationManager.notify((int) (groupNotificationId % Integer.MAX_VALUE), groupNotification.build());
            }
        } catch (RuntimeException e) {
            String message = "setGroup RuntimeException:" + e.getMessage();

            EventLogger.logErrorEvent(pluginInstance.cordova.getContext(), "remote_notification",
                    "MobileNotification", message);
        } catch (Exception e) {
            String message = "setGroup exception: " + e.getMessage();

            EventLogger.logErrorEvent(pluginInstance.cordova.getContext(), "remote_notification",
                    "MobileNotification", message);
        }
    }

    /**
     * Clear notification for list of IDs
     *
     * @param ids notification IDs to cancel
     * @throws JSONException if an ID can't be read
     */
    public final void cancelNotifications(JSONArray ids) throws JSONException {
        // An empty list returns before the manager is fetched.
        if (ids.length() == 0) {
            return;
        }

        NotificationManager notificationManager = getNotificationManager();

        for (int i = 0; i < ids.length(); i++) {
            // Each id is read as an int. getInt throws JSONException for an entry that is not
            // numeric.
            notificationManager.cancel(ids.getInt(i));
        }
    }

    /**
     * Creates platform specific instance of notification builder (independent from SDK version of the current device)
     *
     * @return NotificationCompat.Builder instance
     */
    public final NotificationCompat.Builder createBuilder() {
        // From Android O a builder must name a channel. This id matches the channel created in
        // createDefaultChannel; older versions have no channels, so null is passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new NotificationCompat.Builder(cordova.getActivity().getApplicationContext(), "com.oracle.ofsc.mobile.notification.channel.default");
        } else {
            return new NotificationCompat.Builder(cordova.getActivity().getApplicationContext(), (String) null);
        }
    }

    /**
     * Creates default notification channel
     *
     * @param priority channel importance
     */
    public static void createDefaultChannel(MobileNotification pluginInstance, int priority) {
        String channelId = "com.oracle.ofsc.mobile.notification.channel.default";
        String channelName = "DEFAULT CHANNEL";
        // NotificationChannel exists only from Android O, so this must not run on older versions.
        // Calling it again with the same id updates the existing channel instead of adding a new
        // one.
        NotificationChannel mChannel = new NotificationChannel(channelId, channelName, priority);
        mChannel.setDescription("");

        NotificationManager notificationManager = pluginInstance.getNotificationManager();
        notificationManager.createNotificationChannel(mChannel);
    }

    public final NotificationManager getNotificationManager() {
        return (NotificationManager) cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Handles plugin actions
     *
     * @param action          action name
     * @param args            action parameters
     * @param callbackContext callback function (from Javascript)
     * @return true if the action was handled
     */
    @Override
    public final boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) {
        if ("initNotificationLocalTapReceiver".equals(action)) {
            localTapCallback = callbackContext;

            if (localTapCallback != null) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "NOTIFICATION_LOCAL_CALLBACK_IS_SAVED");
                // keepCallback leaves the JavaScript callback open, so it can get more results
                // after this first OK message.
                pluginResult.setKeepCallback(true);
                localTapCallback.sendPluginResult(pluginResult);
            }

            return true;
        }

        if ("sendLocalNotification".equals(action)) {
            try {
                // A null or blank first argument is rejected before parsing. A JSON object
                // argument passes, because its string form is not empty.
                if (args.isNull(0) || args.getString(0).trim().isEmpty()) {
                    reportError("Unable to get configuration", "", callbackContext);
                    return false;
                }

                JSONObject config = args.getJSONObject(0);
                NotificationData notificationRequest;

                // The NotificationData constructor with a source is used only when a non-blank
                // second argument is given.
                if (!args.isNull(1) && !args.getString(1).trim().isEmpty()) {
                    String source = args.getString(1);
                    notificationRequest = new NotificationData(config, store, source);
                } else {
                    notificationRequest = new NotificationData(config, store);
                }

                // Posting runs off the Cordova thread, so execute returns true at once and
                // NotifyTask answers through callbackContext later.
                cordova.getThreadPool().execute(new NotifyTask(this, notificationRequest, callbackContext));
            } catch (JSONException e) {
                reportError("Error occurs while JSON parsing", e.getMessage(), callbackContext);
                return false;
            }

            return true;
        }

        if ("getTappedNotification".equals(action)) {
            callbackContext.success(store.getFirstNotificationData());
            return true;
        }

        if ("deleteNotifications".equals(action)) {
            try {
                if (args.isNull(0) || args.getString(0).trim().isEmpty()) {
                    reportError("Unable to get ID list", "", callbackContext);
                    return false;
                }

                JSONArray idList = args.getJSONArray(0);
                // Cancels on screen first, then deletes the same ids from the store. The success
                // value is whatever deleteIds returns.
                cancelNotifications(idList);
                callbackContext.success(store.deleteIds(idList));
            } catch (JSONException e) {
                reportError("Error occurs while JSON parsing", e.getMessage(), callbackContext);
                return false;
            }

            return true;
        }

        if ("deleteNotificationsByGroup".equals(action)) {
            try {
                if (args.isNull(0) || args.getString(0).trim().isEmpty()) {
                    reportError("Unable to get the group name", "", callbackContext);
                    return false;
                }

                String groupName = args.getString(0);
                // The ids come from the store, not from JavaScript. An empty result makes
                // cancelNotifications do nothing.
                JSONArray idList = store.getIdsByGroup(groupName);
                cancelNotifications(idList);
                callbackContext.success(store.deleteIds(idList));
            } catch (JSONException e) {
                reportError("Error occurs while JSON parsing", e.getMessage(), callbackContext);
                return false;
            }

            return true;
        }

        // Any other action name falls through to here and is reported as an error.
        reportError("Unable to get the action", "", callbackContext);
        return false;
    }

    /**
     * Initialize options and receivers
     *
     * @param cordova Cordova interface
     * @param webView Cordova web view
     */
    @Override
    public final void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        this.localTapCallback = null;
        this.webViewRef = webView;

        // The null checks make initialize safe to call again: the database is not reopened and the
        // receiver is not registered twice.
        if (store == null) {
            store = new NotificationDatabase(cordova.getActivity().getApplicationContext());
        }

        if (localTapReceiver == null) {
            localTapReceiver = new NotificationReceiver(this);

            IntentFilter tapFilter = new IntentFilter("com.oracle.ofsc.notification.local.tap");
            // Not exported: only the app's own tap broadcast (ResultActivity) reaches the receiver.
            ContextCompat.registerReceiver(this.webViewRef.getContext(), localTapReceiver, tapFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Closes the notification store and unregisters the local tap receiver
     */
    @Override
    public final void onDestroy() {
        NotificationDatabase store = this.store;
        if (store != null) {
            SQLiteOpenHelper dbHelper = store.helper;
            // Both the helper and the writable database must exist before either is closed.
            if (dbHelper != null && store.writableDb != null) {
                dbHelper.close();
                store.writableDb.close();
            }
        }

        if (localTapReceiver != null) {
            try {
                // Unregisters through the same webview context used in initialize. A failure is
                // logged, and finally still clears the field so the receiver is never unregistered
                // twice.
                this.webViewRef.getContext().unregisterReceiver(localTapReceiver);
            } catch (Exception e) {
                String errorMessage = "unregisterNotificationLocalTapReceiver Error : " + e.getLocalizedMessage();
                EventLogger.logErrorEvent(cordova.getContext(), "remote_notification",
                        "MobileNotification", errorMessage);
            } finally {
                localTapReceiver = null;
            }
        }

        super.onDestroy();
    }

    /**
     * Creates or retrieves notification ID
     *
     * @param group notification group
     * @return notification ID
     */
    public final synchronized long getOrCreateNotificationId(String group) {
        // synchronized because NotifyTask runs on a thread pool, and two tasks for the same group
        // could otherwise both see 0 and insert two rows. 0 means the store has no pending id for
        // the group, so a row is inserted and tagged with the group and state 2; later calls get
        // whatever getPendingIdByGroup then finds.
        long notificationId = store.getPendingIdByGroup(group);

        if (notificationId == 0) {
            notificationId = store.insertNotification();
            store.updateNotification(group, 2, notificationId, null);
        }

        return notificationId;
    }

    /**
     * Apply platform specific icons and images
     *
     * @param notification current notification
     * @param images       JSON object holding images
     */
    public final void applyIconAndImage(NotificationCompat.Builder notification, JSONObject images) throws JSONException {
        Context context = cordova.getActivity().getApplicationContext();
        String packageName = context.getPackageName();
        // Resources are looked up by name at runtime. getIdentifier returns 0 if a name is
        // missing, and getColor then throws Resources.NotFoundException, so the accent color
        // resource must exist.
        int iconId = context.getResources().getIdentifier("ofsc_mobile_notification_small_icon", "drawable", packageName);
        notification.setSmallIcon(iconId);

        int colorId = context.getResources().getIdentifier("ofsc_mobile_notification_accent", "color", packageName);
        notification.setColor(ContextCompat.getColor(context, colorId));

        if (!images.isNull("large")) {
            String imageBase64 = images.getString("large");
            // The large image must be Base64. Invalid Base64 throws IllegalArgumentException, and
            // bytes that are not an image make decodeByteArray return null, so no large icon is
            // shown.
            byte[] imageBytes = Base64.decode(imageBase64, Base64.DEFAULT);
            Bitmap largeIcon = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

            notification.setLargeIcon(largeIcon);
        }
    }
}
