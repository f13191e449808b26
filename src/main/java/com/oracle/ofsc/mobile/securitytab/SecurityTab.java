/*
 * Opens an http or https URL from JavaScript in a Custom Tab and reports the tab's navigation
 * events back through a kept callback. onStart binds to the Custom Tabs service and onStop
 * unbinds, and the client only arrives later through the connection callback. openUrl runs
 * parseUriArg to set uri, then launchCustomTab: it binds if needed, warms up and pre-announces the
 * URL when a client exists, builds the intent and starts it. connection, client and session are
 * shared between these steps, and a session is created lazily once per connection.
 */
package com.oracle.ofsc.mobile.securitytab;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.SecurityTabException;

public class SecurityTab extends CordovaPlugin {
    /**
     * Taken from Cordova in onStart and launchCustomTab; bindCustomTabsService and onStop both
     * need it to be set.
     */
    public AppCompatActivity activity;
    /**
     * Replaced on every openUrl, so only the most recent caller receives navigation events.
     */
    public CallbackContext callback;
    /**
     * Set by parseUriArg; mayLaunchUrl and launchCustomTab read it, so parsing must come first.
     */
    public Uri uri;
    public boolean warmupUnavailable = false;
    public boolean sessionUnavailable = false;
    /**
     * Non-null only while a bind request has succeeded; onStop uses it to unbind.
     */
    public CustomTabsServiceConnection connection;
    /**
     * Written asynchronously by the connection callback, so it stays null until the service
     * connects and again after it disconnects.
     */
    public CustomTabsClient client;
    /**
     * Cached across launches and dropped whenever there is no client or the service is unbound.
     */
    public CustomTabsSession session;

    public SecurityTab() {
        super();
    }

    public final void bindCustomTabsService() {
        // A kept connection means the service is already bound (its client may still be on the
        // way); rebinding would leak a second connection.
        if (this.connection != null) {
            return;
        }

        // The callbacks write to the outer plugin's client field; a disconnect clears the client
        // but keeps the connection object.
        CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
            @Override public void onCustomTabsServiceConnected(final ComponentName componentName, final CustomTabsClient client) {
                SecurityTab.this.client = client;
            }

            @Override public void onServiceDisconnected(final ComponentName componentName) {
                SecurityTab.this.client = null;
            }
        };

        this.connection = connection;
        // Binding targets one fixed browser package; if that bind fails the field is reset so a
        // later onStart or launch can try again.
        String tabPackage = "com.android.chrome";

        boolean bound = CustomTabsClient.bindCustomTabsService(activity, tabPackage, connection);

        if (!bound) {
            this.connection = null;
        }
    }

    /**
     * Returns null and drops any cached session when there is no client. Otherwise it creates the
     * session on first use and returns the same one afterwards.
     */
    public final CustomTabsSession getOrCreateSession() {
        CustomTabsClient client = this.client;
        if (client == null) {
            session = null;
        }
        else if (this.session == null) {
            CustomTabsCallback navigationCallback = new CustomTabsCallback() {
                @Override
                public void onNavigationEvent(final int navigationEvent, final Bundle extras) {
                    // Codes not listed below leave these defaults, so an event with an empty name
                    // and no original or success keys is still sent.
                    String eventName = "";
                    String eventOriginalName = "";
                    Boolean eventStatus = null;

                    // navigation event codes reported by the custom tab
                    switch (navigationEvent) {
                        // Failed, finished and aborted all map to onLoad and differ only by
                        // success. For example, NAVIGATION_FINISHED yields
                        // {"original":"onNavigationFinished","success":true,"event":"onLoad"},
                        // while started, shown and hidden carry no success key.
                        case CustomTabsCallback.NAVIGATION_FAILED:
                            eventStatus = Boolean.valueOf(false);
                            eventOriginalName = "onNavigationFailed";
                            eventName = "onLoad";
                            break;
                        case CustomTabsCallback.NAVIGATION_FINISHED:
                            eventStatus = Boolean.valueOf(true);
                            eventOriginalName = "onNavigationFinished";
                            eventName = "onLoad";
                            break;
                        case CustomTabsCallback.NAVIGATION_STARTED:
                            eventOriginalName = "onNavigationStarted";
                            eventName = "onLoadStarted";
                            break;
                        case CustomTabsCallback.NAVIGATION_ABORTED:
                            eventStatus = Boolean.valueOf(false);
                            eventOriginalName = "onNavigationAborted";
                            eventName = "onLoad";
                            break;
                        case CustomTabsCallback.TAB_SHOWN:
                            eventOriginalName = "onTabShown";
                            eventName = "onOpen";
                            break;
                        case CustomTabsCallback.TAB_HIDDEN:
                            eventOriginalName = "onTabHidden";
                            eventName = "onClose";
                            break;
                    }
                    JSONObject event = buildEventJson(eventName, eventOriginalName, eventStatus);
                    if (event != null && SecurityTab.this.callback != null) {
                        PluginResult result = new PluginResult(PluginResult.Status.OK, event);
                        result.setKeepCallback(true);
                        SecurityTab.this.callback.sendPluginResult(result);
                    }
                }
            };
            session = client.newSession(navigationCallback);
        }
        return session;
    }

    /**
     * Hints the URL to the browser ahead of the launch; it needs uri to be parsed already and only
     * runs when both a client and a session exist.
     */
    public final void mayLaunchUrl() {
        final CustomTabsSession session = getOrCreateSession();
        if (client == null || session == null) {
            sessionUnavailable = true;
        }
        else {
            sessionUnavailable = false;

            session.mayLaunchUrl(uri, null, null);
        }
    }

    public final void launchCustomTab() throws SecurityTabException {
        activity = cordova.getActivity();

        // The client is set only when the service-connected callback runs, so right after a new
        // bind it can still be null here and warmup and the URL hint are skipped.
        bindCustomTabsService();

        if (client == null) {
            warmupUnavailable = true;
        }
        else {
            warmupUnavailable = false;

            client.warmup(0L);
        }

        mayLaunchUrl();

        // This returns the session cached by mayLaunchUrl, or null when there is still no client.
        CustomTabsSession session = getOrCreateSession();

        // Without a session the intent still carries the session extra, which makes it open as a
        // Custom Tab rather than a plain browser view; the builder adds the Accept-Language header.
        Intent actionViewIntent = (session != null ? new CustomTabsIntent.Builder(session) : new CustomTabsIntent.Builder()).build().intent;
        actionViewIntent.setData(uri);

        int requestCode = 65540;
        // Registering this plugin routes the started activity's result back to onActivityResult.
        cordova.setActivityResultCallback(this);
        try
        {
            // ActivityNotFoundException means no installed app handles the view intent; it is
            // rethrown so execute reports a failure.
            cordova.startActivityForResult(this, actionViewIntent, requestCode);
        }
        catch (ActivityNotFoundException exc)
        {
            exc.getMessage();
            throw new SecurityTabException("Unable to find a package to handle given URI");
        }
    }

    /**
     * Optional keys are omitted when their argument is null. For example, ("onRequestedToOpen",
     * null, null) gives {"event":"onRequestedToOpen"}. The result is null only if JSON building
     * throws.
     */
    public static JSONObject buildEventJson(String name, @Nullable String originalName, @Nullable Boolean status) {
        JSONObject event;
        try {
            event = new JSONObject();
            if (originalName != null) {
                event.put("original", originalName);
            }
            if (status != null) {
                event.put("success", status.booleanValue());
            }
            event.put("event", name);
        }
        catch (JSONException exc) {
            exc.getMessage();
            event = null;
        }

        return event;
    }

    @Override
    public final boolean execute(String action, final CordovaArgs args, final CallbackContext callbackContext) {
        if (ACTION_OPEN_URL.equals(action)) {
            try {
                // The callback is stored before parsing, so even a request that fails replaces the
                // receiver of later navigation events.
                callback = callbackContext;
                parseUriArg(args);
                launchCustomTab();
                // A kept first result confirms the request, and the session callback's navigation
                // events then arrive on the same JavaScript callback.
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, buildEventJson("onRequestedToOpen", null, null));
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            } catch (SecurityTabException exc) {
                exc.getMessage();
                callbackContext.error("Unable to open URI");
            }
            return true;
        }
        if (ACTION_CLOSE.equals(action)) {
            // close is accepted, so execute returns true, but it always answers with an error.
            try {
                throw new SecurityTabException("Operation is not supported");
            }
            catch (SecurityTabException exc) {
                exc.getMessage();
                callbackContext.error("Error during closing Security Tab");
            }
            return true;
        }

        callbackContext.error("Unknown action");
        return false;
    }

    public final void parseUriArg(CordovaArgs args) throws SecurityTabException {
        if (args.isNull(0))
        {
            throw new SecurityTabException("URI is not set");
        }

        String uriString;

        try
        {
            uriString = args.getString(0).trim();
            if (uriString.isEmpty())
            {
                throw new SecurityTabException("URI is empty");
            }
        }
        catch (JSONException exc)
        {
            exc.getMessage();
            throw new SecurityTabException("Unable to get URI from arguments");
        }

        try
        {
            String uriScheme = Uri.parse(uriString.toLowerCase()).getScheme();
            if (!"http".equals(uriScheme) && !"https".equals(uriScheme))
            {
                throw new SecurityTabException("URI scheme should be http or https");
            }
        }
        catch (NullPointerException exc)
        {
            exc.getMessage();
            throw new SecurityTabException("Unable to parse string as URI");
        }

        uri = Uri.parse(uriString);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onStart() {
        // Binding early gives the asynchronous connection time to deliver a client before openUrl
        // needs it.
        activity = cordova.getActivity();
        bindCustomTabsService();
        super.onStart();
    }

    @Override
    public final void onStop() {
        // Only a live connection is unbound. Client and session belong to that connection, so they
        // are cleared with it, and the next onStart binds afresh.
        CustomTabsServiceConnection connection = this.connection;
        if (connection != null) {
            activity.unbindService(connection);
            this.connection = null;
            client = null;
            session = null;
        }
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    static private final String ACTION_OPEN_URL = "openUrl";
    static private final String ACTION_CLOSE = "close";
}
