/*
 * Bridges push-notification features to JavaScript. Kept callbacks registered through execute
 * receive new app tokens and notification taps, which arrive as in-process local broadcasts caught
 * by receivers registered in initialize and removed in onDestroy. Token requests combine the
 * messaging token with the stored key pair's public key and expiration into one payload built by
 * createPayload. Other actions generate or dismiss that key, read the tapped notification and
 * cancel this app's notifications, either all of them or those matching a filter. Failures are
 * logged through EventLogger and reported to the calling callback.
 */
package com.oracle.ofsc.notification;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.security.KeyPair;
import java.util.Date;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AsymmetricKeyException;
import unnamed.AsymmetricKeyManager;
import unnamed.EventLogger;
import unnamed.NotificationCenter;
import unnamed.NotificationException;

public class RemoteNotification extends CordovaPlugin {
    /**
     * Null until initReceiveAppTokenHandler runs; token broadcasts that arrive before then are
     * dropped.
     */
    public CallbackContext tokenCallback;
    /**
     * Null until initTapNotificationHandler runs; tap broadcasts that arrive before then are
     * dropped.
     */
    public CallbackContext tapCallback;
    /**
     * Assigned in initialize; every context lookup here goes through it, so no action or receiver
     * may run before initialize.
     */
    public CordovaWebView webView;

    @Override
    public final boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) {
        // A NotificationException from any branch is logged and sent as an error, yet execute
        // still returns true; only an unknown action returns false.
        try {
            if (ACTION_INIT_RECEIVE_APP_TOKEN_HANDLER.equals(action)) {
                tokenCallback = callbackContext;
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, true);
                // Keeping the callback lets tokenReceiver send every later token to the same
                // JavaScript handler.
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            }
            else if (ACTION_INIT_TAP_NOTIFICATION_HANDLER.equals(action)) {
                tapCallback = callbackContext;
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, true);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            }
            else if (ACTION_GENERATE_ASYMMETRIC_KEY.equals(action)) {
                generateAsymmetricKey(args);
                callbackContext.success();
            }
            else if (ACTION_DISMISS_ASYMMETRIC_KEY.equals(action)) {
                dismissAsymmetricKey();
                callbackContext.success();
            }
            else if (ACTION_GET_APP_TOKEN.equals(action)) {
                // The answer is sent asynchronously from the token task's listener, after execute
                // has already returned.
                getAppToken(callbackContext);
            }
            else if (ACTION_GET_TAPPED_NOTIFICATION.equals(action)) {
                NotificationCenter notificationCenter = new NotificationCenter(this.webView.getContext());
                JSONObject tappedNotification = notificationCenter.getTappedNotificationJSON(true);
                callbackContext.success(tappedNotification);
            }
            else if (ACTION_DELETE_NOTIFICATIONS_BY_KEY.equals(action)) {
                clearNotifications(args);
                callbackContext.success();
            }
            else {
                String message = "RemoteNotification execute - Unknown action";
                EventLogger.logErrorEvent(
                    this.cordova.getContext(),
                    RemoteNotificationEvent,
                    RemoteNotificationSource,
                    message
                );
                callbackContext.error(message);
                return false;
            }
        } catch (NotificationException exc) {
            String message = "RemoteNotification execute - RemoteNotificationException : " + exc.getLocalizedMessage();
            EventLogger.logErrorEvent(
                    this.cordova.getContext(),
                    RemoteNotificationEvent,
                    RemoteNotificationSource,
                    message
            );
            callbackContext.error(message);
        }

        return true;
    }

    @Override
    public final void initialize(final CordovaInterface cordova, final CordovaWebView webView) {
        super.initialize(cordova, webView);

        this.webView = webView;

        // Both receivers are registered on the process-wide local manager for the two action names
        // declared below, so only broadcasts sent in-process with those names reach them.
        LocalBroadcastManager.getInstance(webView.getContext())
            .registerReceiver(tokenReceiver, new IntentFilter(NotificationEvent));
        LocalBroadcastManager.getInstance(webView.getContext())
                .registerReceiver(tapReceiver, new IntentFilter(TapNotificationEvent));
    }

    @Override
    public final void onDestroy() {
        // Registered in initialize on the process-wide manager, which would keep this plugin alive.
        LocalBroadcastManager.getInstance(webView.getContext()).unregisterReceiver(tokenReceiver);
        LocalBroadcastManager.getInstance(webView.getContext()).unregisterReceiver(tapReceiver);
        super.onDestroy();
    }

    public final BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The token may be missing; createPayload then writes JSON null for it.
            String appToken = intent.getStringExtra("token");
            if (tokenCallback != null) {
                // The key and expiration are read again for each token broadcast, so the payload
                // reflects the current key state.
                String asymmetricKey = getPublicKey();
                Date expiration = getExpirationTime();
                try {
                    JSONObject payload = createPayload(appToken, asymmetricKey, expiration);
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, payload);
                    pluginResult.setKeepCallback(true);
                    tokenCallback.sendPluginResult(pluginResult);
                }
                catch (NullPointerException | NotificationException exc) {
                    String message = "notifyReceiveAppTokenHandler - Unable to get app token : " +
                            exc.getLocalizedMessage();
                    EventLogger.logErrorEvent(
                            cordova.getContext(),
                            RemoteNotificationEvent,
                            RemoteNotificationSource,
                            message
                    );
                }
            }
        }
    };

    public final BroadcastReceiver tapReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (tapCallback != null) {
                try {
                    NotificationCenter notificationCenter = new NotificationCenter(webView.getContext());
                    // A failure is only logged, so JavaScript receives no event for that tap.
                    JSONObject payload = notificationCenter.getTappedNotificationJSON(false);
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, payload);
                    pluginResult.setKeepCallback(true);
                    tapCallback.sendPluginResult(pluginResult);
                }
                catch (NullPointerException | NotificationException exc) {
                    String message = "notifyTapNotificationHandler - Unable to get tapped notification : " +
                            exc.getLocalizedMessage();
                    EventLogger.logErrorEvent(
                            cordova.getContext(),
                            RemoteNotificationEvent,
                            RemoteNotificationSource,
                            message
                    );
                }
            }
        }
    };

    /**
     * Builds {"android":{"appDeviceToken":…,"asymmetricKey":{"public":…,"expTime":…}}}. A null or
     * empty token becomes JSON null.
     */
    public final JSONObject createPayload(String appToken, String publicKey, Date expirationTime)
            throws NotificationException {
        JSONObject payload;
        try {
            Date now = new Date();
            payload = new JSONObject();
            JSONObject androidPayload = new JSONObject();
            Object appTokenValue;
            Object asymmetricPublicValue;
            Object asymmetricExpTimeValue;

            boolean hasAppToken = !TextUtils.isEmpty(appToken);
            if (hasAppToken) {
                appTokenValue = appToken;
            } else {
                appTokenValue = JSONObject.NULL;
            }
            androidPayload.put(AppTokenKey, appTokenValue);

            // A missing expiration or one already past nulls both key fields. An expiration equal
            // to now still counts as valid, because after is strict.
            boolean needToDeleteKey = expirationTime == null || now.after(expirationTime);
            boolean hasPublicKey = !(needToDeleteKey) && !TextUtils.isEmpty(publicKey);
            if (needToDeleteKey) {
                asymmetricPublicValue = JSONObject.NULL;
                asymmetricExpTimeValue = JSONObject.NULL;
            } else {
                // With a valid expiration but no public key, only public is null and expTime is
                // still sent.
                if (hasPublicKey) {
                    asymmetricPublicValue = publicKey;
                }
                else {
                    asymmetricPublicValue = JSONObject.NULL;
                }
                // Milliseconds are converted to whole seconds by long division, which truncates;
                // for example, 90500 ms becomes 90.
                asymmetricExpTimeValue = expirationTime.getTime() / 1000;
            }

            JSONObject asymmetricObject = new JSONObject();
            asymmetricObject.put(PublicKeyKey, asymmetricPublicValue);
            asymmetricObject.put(ExpirationTimeKey, asymmetricExpTimeValue);
            androidPayload.put(AsymmetricKeyObject, asymmetricObject);

            payload.put(AndroidObjectKey, androidPayload);
        }
        catch (JSONException exc) {
            throw new NotificationException(
                    this.cordova.getContext(),
                    RemoteNotificationSource,
                    "createPayload exception : " + exc.getLocalizedMessage()
            );
        }
        return payload;
    }

    /**
     * Key-manager failures are wrapped in a NotificationException so execute reports them through
     * the callback.
     */
    public final void dismissAsymmetricKey() throws NotificationException {
        try {
            AsymmetricKeyManager keyManager = new AsymmetricKeyManager(this.webView.getContext());
            keyManager.dismissKey();
        }
        catch (IllegalStateException | AsymmetricKeyException exc) {
            throw new NotificationException(
                    this.cordova.getContext(),
                    RemoteNotificationSource,
                    "dismissAsymmetricKey Exception : " + exc.getLocalizedMessage()
            );
        }
    }

    @Nullable
    public final Date getExpirationTime() {
        Date expirationTime = null;
        try {
            AsymmetricKeyManager keyManager = new AsymmetricKeyManager(this.webView.getContext());
            expirationTime = keyManager.getExpiration();
        }
        catch (AsymmetricKeyException exc) {
            String message = "getExpirationTime : Unable to get exp time for key - " + exc.getLocalizedMessage();
            EventLogger.logErrorEvent(
                    this.cordova.getContext(),
                    RemoteNotificationEvent,
                    RemoteNotificationSource,
                    message
            );
        }
        return expirationTime;
    }

    @Nullable
    public final String getPublicKey() {
        try {
            AsymmetricKeyManager keyManager = new AsymmetricKeyManager(webView.getContext());
            KeyPair keyPair = keyManager.getKeyPair();
            if (keyPair != null) {
                byte[] encodedKey = keyPair.getPublic().getEncoded();
                return Base64.encodeToString(encodedKey, Base64.NO_WRAP);
            }
        }
        catch (AsymmetricKeyException exc) {
            String message = "getPublicKey : Unable to get public key - "
                    + exc.getLocalizedMessage();
            EventLogger.logErrorEvent(
                    this.cordova.getContext(),
                    RemoteNotificationEvent,
                    RemoteNotificationSource,
                    message
            );
        }

        return null;
    }

    public final void generateAsymmetricKey(CordovaArgs args) throws NotificationException {
        try {
            // Reads the first argument as an expiration in milliseconds; zero and negative values
            // are rejected before any key is generated.
            Long expireAtMs = getLongArgument(args);
            if (expireAtMs <= 0) {
                String message = "generateAsymmetricKey : Expiration timestamp should be greater than zero";
                EventLogger.logErrorEvent(
                        this.cordova.getContext(),
                        RemoteNotificationEvent,
                        RemoteNotificationSource,
                        message
                );
                // This exception is outside the catch below, which only handles
                // IllegalStateException and AsymmetricKeyException, so it propagates to execute.
                throw new NotificationException(message);
            }

            AsymmetricKeyManager keyManager = new AsymmetricKeyManager(this.webView.getContext());
            keyManager.generateKey(expireAtMs);

            return;
        }
        catch (IllegalStateException | AsymmetricKeyException exc) {
            String message = "generateAsymmetricKey Exception : " + exc.getLocalizedMessage();
            EventLogger.logErrorEvent(
                    this.cordova.getContext(),
                    RemoteNotificationEvent,
                    RemoteNotificationSource,
                    message
            );
            throw new NotificationException(message);
        }
    }

    /**
     * Any Play services result other than SUCCESS fails at once with an error. Otherwise the token
     * is fetched asynchronously and the listener answers the callback once, with either an error
     * or the payload.
     */
    public final void getAppToken(final CallbackContext callback) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        boolean isFirebaseAvailable = googleApiAvailability.isGooglePlayServicesAvailable(this.webView.getContext()) == ConnectionResult.SUCCESS;
        if (!isFirebaseAvailable) {
            String message = "getAppToken : Firebase is not available";
            EventLogger.logErrorEvent(
                    this.cordova.getContext(),
                    RemoteNotificationEvent,
                    RemoteNotificationSource,
                    message
            );
            callback.error(message);
        }
        else {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                    new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                String message = "FirebaseMessaging getToken() onComplete : " +
                                        (task.getException() == null ? " Network error" : task.getException().getLocalizedMessage());
                                EventLogger.logErrorEvent(
                                        cordova.getContext(),
                                        RemoteNotificationEvent,
                                        RemoteNotificationSource,
                                        message
                                );
                                callback.error(message);
                                return;
                            }

                            String appToken = task.getResult();
                            try {
                                String asymmetricKey = getPublicKey();
                                Date expiration = getExpirationTime();

                                JSONObject payload = createPayload(appToken, asymmetricKey, expiration);
                                // If the task returned a null token, createPayload still succeeds
                                // but length() throws. The NullPointerException catch then sends
                                // an error instead of the payload.
                                logTokenLength(cordova.getContext(), appToken.length());
                                callback.success(payload);
                            }
                            catch (NullPointerException | NotificationException exc) {
                                String message = "FirebaseMessaging getToken() - Unable to get app token : " +
                                        exc.getLocalizedMessage();
                                EventLogger.logErrorEvent(
                                        cordova.getContext(),
                                        RemoteNotificationEvent,
                                        RemoteNotificationSource,
                                        message
                                );
                                callback.error(message);
                            }
                        }
                    }
            );
        }
    }

    /**
     * A missing or JSON-null argument cancels every active notification from this package and
     * clears the stored tap data. Otherwise the argument must be a JSON object with string keys
     * name and value, such as {"name":"data/orderId","value":"42"}.
     */
    public final void clearNotifications(CordovaArgs args) throws NotificationException {
        String notificationDetails;
        try {
            // A JSON null or missing argument arrives here as Java null and runs the cancel-all branch.
            notificationDetails = args.isNull(0) ? null : args.getString(0);
        } catch (Exception exc) {
            throw new NotificationException(
                    this.cordova.getContext(),
                    RemoteNotificationSource,
                    "clearNotifications exception : " + exc.getLocalizedMessage());
        }

        NotificationCenter notificationCenter = new NotificationCenter(this.webView.getContext());
        NotificationManager manager = notificationCenter.notificationManager;
        Context context = notificationCenter.context;
        if (notificationDetails == null) {
            StatusBarNotification[] activeNotifications = manager.getActiveNotifications();
            String packageName = context.getPackageName();
            for (StatusBarNotification notification : activeNotifications) {
                // Only notifications posted by this package are cancelled, each by its tag and id.
                if (packageName.equals(notification.getPackageName())) {
                    manager.cancel(notification.getTag(), notification.getId());
                }
            }
            notificationCenter.clearTappedNotificationData();
        } else {
            JSONObject filter;
            try {
                filter = new JSONObject(notificationDetails);
            } catch (Exception exc) {
                throw new NotificationException(context,
                        NotificationCenterSource,
                        "clearNotificationByFilter : Unable to parse filter");
            }

            // A missing key gives null, so the else branch below reports the filter as not valid.
            String filterName = filter.optString("name", null);
            String filterValue = filter.optString("value", null);

            if (filterName != null && filterValue != null) {
                // The name is split on "/" into path parts, so "data/orderId" becomes
                // ["data","orderId"]. NotificationCenter compares those parts and the value with
                // each notification's data.
                String[] filterExtraParts = filterName.split("/");
                StatusBarNotification[] activeNotifications = manager.getActiveNotifications();
                String packageName = context.getPackageName();
                for (StatusBarNotification notification : activeNotifications) {
                    // Notifications from other packages are skipped, and each match is cancelled
                    // by its own tag and id.
                    if (notification.getPackageName().equals(packageName)
                            && notificationCenter.isNotificationMatchFilter(notification, filterExtraParts, filterValue)) {
                        manager.cancel(notification.getTag(), notification.getId());
                    }
                }


                HashMap<String, String> tappedNotification = notificationCenter.getTappedNotificationData(false, true);
                // The stored tap data is cleared only when its extras match the same filter.
                // Without extras, the miss is logged and the data is kept.
                boolean hasExtras = tappedNotification.containsKey(TappedNotificationExtras);
                boolean shouldClearingTappedNotification = false;
                if (hasExtras) {
                    shouldClearingTappedNotification =
                            notificationCenter.isExtrasMatchFilter(tappedNotification.get(TappedNotificationExtras),
                                    filterExtraParts,
                                    filterValue);
                }
                else {
                    String message = "isTappedNotificationMatchFilter - No tapped notification match for given filter.";
                    EventLogger.logErrorEvent(
                            context,
                            RemoteNotificationEvent,
                            NotificationCenterSource,
                            message
                    );
                }

                if (shouldClearingTappedNotification) {
                    notificationCenter.clearTappedNotificationData();
                }
            } else {
                throw new NotificationException(context,
                        NotificationCenterSource, "clearNotificationByFilter : Filter is not valid");
            }
        }
    }

    /**
     * Logs only the token's length, never the token itself. Nothing is logged when device details
     * are unavailable, and a JSON failure is ignored.
     */
    public final void logTokenLength(Context context, int length) {
        try {
            JSONObject info = EventLogger.getDeviceDetail(context);
            if (info != null) {
                info.put(EventKey, "Token length - " + length);
                info.toString();
                EventLogger.logEvent(RemoteNotificationEvent, info);
            }
        } catch (JSONException exc) {
            exc.getMessage();
        }
    }

    /**
     * Reads the first argument as a long. A missing or JSON-null value, or one that cannot be read
     * as a long, becomes a NotificationException.
     */
    public final Long getLongArgument(CordovaArgs cordovaArgs) throws NotificationException {
        if (cordovaArgs.isNull(0)) {
            throw new NotificationException(
                    this.cordova.getContext(),
                    RemoteNotificationSource,
                    RemoteNotificationSource + " getArgumentByIndex : Argument with given index is not set"
            );
        }

        Long longArgument;

        try
        {
            longArgument = cordovaArgs.getLong(0);
        }
        catch (JSONException exc)
        {
            String message = "getArgumentByIndex : JSONException - " + exc.getLocalizedMessage();
            throw new NotificationException(this.cordova.getContext(), RemoteNotificationSource, message);
        }

        return longArgument;
    }

    static private final String RemoteNotificationEvent = "remote_notification_event";
    static private final String RemoteNotificationSource = "RemoteNotification";
    /**
     * The two broadcast action names must match what the senders of token and tap broadcasts use,
     * or the receivers never fire.
     */
    static private final String NotificationEvent = "com.oracle.ofsc.notification.on-new-token";
    static private final String TapNotificationEvent = "com.oracle.ofsc.notification.on-tap";
    static private final String ACTION_DELETE_NOTIFICATIONS_BY_KEY = "deleteNotificationsByKey";
    static private final String ACTION_GET_TAPPED_NOTIFICATION = "getTappedNotification";
    static private final String ACTION_DISMISS_ASYMMETRIC_KEY = "dismissAsymmetricKey";
    static private final String ACTION_GENERATE_ASYMMETRIC_KEY = "generateAsymmetricKey";
    static private final String ACTION_INIT_RECEIVE_APP_TOKEN_HANDLER = "initReceiveAppTokenHandler";
    static private final String ACTION_INIT_TAP_NOTIFICATION_HANDLER = "initTapNotificationHandler";
    static private final String ACTION_GET_APP_TOKEN = "getAppToken";
    /**
     * These keys fix the JSON shape of the token payload that JavaScript receives from
     * createPayload.
     */
    static private final String AppTokenKey = "appDeviceToken";
    static private final String AndroidObjectKey = "android";
    static private final String AsymmetricKeyObject = "asymmetricKey";
    static private final String PublicKeyKey = "public";
    static private final String ExpirationTimeKey = "expTime";
    static private final String NotificationCenterSource = "NotificationCenter";
    static private final String TappedNotificationExtras = "tappedNotificationExtras";
    static private final String EventKey = "event";
}
