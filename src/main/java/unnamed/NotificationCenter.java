package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationCenter {

    private static final String LOG_TAG = "NotificationCenter";
    private static final String SHARED_PREFERENCES_NAME =
            "com.oracle.ofsc.notification.remotenotificationopenreceiver";
    private static final String NOTIFICATION_DATA_STORAGE_KEY = "notification-data-key";
    private static final String KEY_TAPPED_NOTIFICATION_EXTRAS = "tappedNotificationExtras";
    private static final String KEY_TAPPED_NOTIFICATION_ACTIONS = "actions-tap";
    private static final String KEY_EXTRAS_INFO = "ofsc_extras";
    private static final String REMOTE_NOTIFICATION_EVENT = "remote_notification_event";

    public final Context context;
    public final NotificationManager notificationManager;

    public NotificationCenter(Context context) {
        this.notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        this.context = context;
    }

    /**
     * Cancels the active notifications of this package that match every filter in the array
     *
     * @param jsonFilterArray filters, each with a "name" key path separated by "/" and a "value"
     */
    public final void clearNotificationsByFilter(JSONArray jsonFilterArray)
            throws NotificationException {
        // Starts true so that a notification is cancelled when the filter array is empty, since
        // the inner loop never runs; it is not reset per notification.
        Boolean shouldDelete = true;

        //Get package name
        String packageName = context.getPackageName();

        // Lists only active notifications; each one is checked against all filters before any
        // cancel.
        StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
        //Check every active notification against the filters
        for (StatusBarNotification notification : notifications) {
            // Filters are ANDed: the first mismatch stops the loop and keeps the notification.
            for (int i = 0; i < jsonFilterArray.length(); i++) {
                JSONObject filterObject;
                try {
                    // optJSONObject returns null rather than throwing for a non-object entry, so
                    // the null check below is what rejects bad entries.
                    filterObject = jsonFilterArray.optJSONObject(i);
                } catch (Exception e) {
                    throw new NotificationException(context, LOG_TAG,
                            "clearNotificationByFilter array : Error parsing filter.");
                }
                if (filterObject == null) {
                    throw new NotificationException(context, LOG_TAG,
                            "clearNotificationByFilter array : filterJSON is not valid.");
                }

                String filterName = filterObject.optString("name");
                String filterValue = filterObject.optString("value");

                // optString yields "" for a missing key, never null, so a missing name or value
                // does not throw here and is matched as an empty string.
                if (filterName == null || filterValue == null) {
                    throw new NotificationException(context, LOG_TAG,
                            "clearNotificationByFilter array : Filter name & value is not valid.");
                }

                //Split the filter into set of keys
                String[] filterNameSet = filterName.split("/");

                //Clear only if its own notification matches filter
                if (notification.getPackageName().equals(packageName)) {
                    //Perform filter
                    if (isNotificationMatchFilter(notification, filterNameSet, filterValue)) {
                        shouldDelete = true;
                    } else {
                        // Stays false into the next notification if that one belongs to another
                        // package.
                        shouldDelete = false;  //If any filter mismatch, break from the loop.
                        break;
                    }
                }
            }

            // Cancels by id only, with no tag, so a notification posted with a tag is not removed
            // by this call.
            if (shouldDelete) {
                //Clean up the notification
                notificationManager.cancel(notification.getId());
            }
        }
    }

    /**
     * Returns the stored tapped notification data as a map of key to value. The boolean
     * "shouldCleanTapDataStorageOnAppResume" decides whether to clear the stored tap data,
     * "shouldReturnAppResumeData" whether the tapped notification extras are included.
     *
     * @param shouldCleanTapDataStorageOnAppResume whether to clear the stored tap data
     * @param shouldReturnAppResumeData            whether to include the tapped notification extras
     * @return HashMap<String, String>
     */
    public final HashMap<String, String> getTappedNotificationData(
            boolean shouldCleanTapDataStorageOnAppResume,
            boolean shouldReturnAppResumeData) {
        //Build the map we will iterate on and parse
        HashMap<String, String> tappedNotificationMap = new HashMap<>();

        //Get the shared preference store for quick reads and writes
        SharedPreferences preferencesStr = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        // The stored value is a JSON object string; null means no tap data has been saved.
        String tappedNotificationStr = preferencesStr.getString(
                NOTIFICATION_DATA_STORAGE_KEY, null);
        if (tappedNotificationStr != null) {
            // Clearing happens before parsing, so the stored data is gone even if parsing then
            // fails and an empty map is returned.
            if (shouldCleanTapDataStorageOnAppResume) {
                //Clear storage before parsing
                clearTappedNotificationData();
            }
            try {
                //Parse the string to a JSONObject
                JSONObject tappedNotificationObject = new JSONObject(tappedNotificationStr);
                HashMap<String, String> parsedNotificationMap = new HashMap<>();

                //Iterate on all the keys at the top of the json payload
                Iterator<String> tappedNotificationKeyIter = tappedNotificationObject.keys();
                while (tappedNotificationKeyIter.hasNext()) {
                    String tappedNotificationKey = tappedNotificationKeyIter.next();
                    //Skip the extras and add all the other keys
                    if (!tappedNotificationKey.equals(KEY_TAPPED_NOTIFICATION_EXTRAS) || shouldReturnAppResumeData) {
                        // getString converts nested objects and numbers to their string form, so
                        // nested values come back as JSON text.
                        parsedNotificationMap.put(tappedNotificationKey,
                                tappedNotificationObject.getString(tappedNotificationKey));
                    }
                }
                // The map is replaced only after every key parses, so a failure partway returns an
                // empty map rather than partial data.
                tappedNotificationMap = parsedNotificationMap;
            } catch (JSONException | NullPointerException e) {
                //Log and return an empty map instead of throwing NotificationException
                EventLogger.logErrorEvent(context, REMOTE_NOTIFICATION_EVENT, "NotificationCenter",
                        "getTappedNotificationData - Unable to parse value : " +
                                e.getLocalizedMessage());
            }
        }
        return tappedNotificationMap;
    }

    /**
     * Parse the saved "actions-tap" value into a jsonobject and return it.
     *
     * @return A JSONObject instance found at the "actions-tap" field of the payload
     * @throws NotificationException
     */
    public final JSONObject getTappedNotificationJSON(boolean shouldCleanTapDataStorageOnAppResume)
            throws NotificationException {
        try {
            // Extras are excluded here because only the "actions-tap" entry is read.
            String notificationActionData = getTappedNotificationData(
                    shouldCleanTapDataStorageOnAppResume, false).get(KEY_TAPPED_NOTIFICATION_ACTIONS);
            // A missing "actions-tap" entry yields an empty JSONObject instead of an exception.
            if (notificationActionData == null) {
                //Set it to an empty object string so that we can at least return empty data
                notificationActionData = "{}";
            }
            return new JSONObject(notificationActionData);
        } catch (NullPointerException | JSONException exception) {
            //The saved notification tap data cannot be read
            throw new NotificationException(context, LOG_TAG,
                    "getTappedNotificationJSON : Unable to get tapped notification data");
        }
    }

    /**
     * Returns wether given notification's extras contains the key-value passed
     *
     * @param extraInfo The extra information from the notification in the tray
     * @param keySet    key set to access the extra data in nested manner.
     * @param value     actual value to be compared for.
     */
    public final boolean isExtrasMatchFilter(String extraInfo, String[] keySet, String value) {
        // Each pass parses the current JSON text and descends one key; for "a/b" and value "x", it
        // parses extras, takes "a" as text, parses that, and compares its "b" to "x".
        for (int i = 0; i < keySet.length; i++) {
            JSONObject extrasJSON;
            try {
                extrasJSON = new JSONObject(extraInfo);
            } catch (JSONException exception) {
                EventLogger.logErrorEvent(context, REMOTE_NOTIFICATION_EVENT, "NotificationCenter",
                        "isExtrasMatchFilter - Unable to read notification extra data : " +
                                exception.getLocalizedMessage());
                return false;
            }
            if (i == keySet.length - 1) {
                // A missing last key reads as "", so an empty filter value matches an absent key.
                if (extrasJSON.optString(keySet[i]).equals(value)) {
                    return true;
                }
            } else {
                // optString never returns null, so a missing intermediate key gives "", and the
                // next parse fails and returns false through the catch.
                extraInfo = extrasJSON.optString(keySet[i]);
                if (extraInfo == null) {
                    EventLogger.logErrorEvent(context, REMOTE_NOTIFICATION_EVENT, "NotificationCenter",
                            "isExtrasMatchFilter - Key is absent in notification extra info");
                    return false;
                }
            }
        }
        // Reached only when keySet is empty or the last value differs.
        return false;
    }

    /**
     * Returns wether given notification's extras contains the key-value passed
     *
     * @param activeNotification notification object
     * @param keySet             key path to the value in the extras
     * @param value              associated key value for the key name in the set
     */
    public final boolean isNotificationMatchFilter(StatusBarNotification activeNotification,
                                                   String[] keySet, String value) {
        String extraInfo;
        Notification notification = activeNotification.getNotification();
        Bundle extras = notification.extras;
        // Only notifications carrying the "ofsc_extras" string can match any filter.
        CharSequence sequence = extras.getCharSequence(KEY_EXTRAS_INFO);
        if (sequence != null) {
            extraInfo = sequence.toString();
            return isExtrasMatchFilter(extraInfo, keySet, value);
        } else {
            EventLogger.logErrorEvent(context, REMOTE_NOTIFICATION_EVENT, "NotificationCenter",
                    "isNotificationMatchFilter - No notification match for given filter.");
        }
        return false;
    }

    /**
     * Clear the tapped notification data
     */
    public final void clearTappedNotificationData() {
        SharedPreferences tappedNotificationStorage = context.getSharedPreferences(
                SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Writing null removes the key, so later reads see no tap data; apply writes
        // asynchronously.
        tappedNotificationStorage.edit().putString(NOTIFICATION_DATA_STORAGE_KEY,
                null).apply();
    }
}
