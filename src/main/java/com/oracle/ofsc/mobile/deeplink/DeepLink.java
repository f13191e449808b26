/*
 * Captures URIs that open the app through an accepted scheme and hands them to the JavaScript
 * side. The initCustomSchemeUriHandler action stores a kept callback and records the URI of the
 * intent that started the activity. onNewIntent records each later accepted URI and pushes it to
 * that callback. getLastCustomSchemeUri returns whatever was recorded last. lastCustomSchemeUri is
 * the only shared state; it is overwritten but never cleared.
 */
package com.oracle.ofsc.mobile.deeplink;

import android.content.Intent;

import androidx.annotation.Nullable;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppState;

public class DeepLink extends CordovaPlugin {
    public CallbackContext callbackContext = null;
    /**
     * Starts empty, so getLastCustomSchemeUri answers with an empty value until an accepted URI
     * arrives; rejected intents never overwrite it.
     */
    public String lastCustomSchemeUri = "";

    @Override
    public final boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) {
        if (ACTION_INIT_CUSTOM_SCHEME_URI_HANDLER.equals(action)) {
            this.callbackContext = callbackContext;
            CordovaActivity activity = (CordovaActivity) webView.getContext();
            // Reading the launch intent here catches a link that cold-started the app before
            // JavaScript had registered the handler.
            Intent intent = activity.getIntent();
            String customSchemeUri = getCustomSchemeUri(intent);
            if (customSchemeUri != null) {
                this.lastCustomSchemeUri = customSchemeUri;
            }
            if (this.callbackContext != null) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, true);
                // Keeping the callback lets onNewIntent reuse the same JavaScript success handler
                // for every later URI.
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            }
            return true;
        }
        if (ACTION_GET_LAST_CUSTOM_SCHEME_URI.equals(action)) {
            try {
                JSONObject jsonObject = new JSONObject();
                // The stored value is returned without being cleared, so repeated calls give the
                // same URI.
                jsonObject.put(KEY_CUSTOM_SCHEME_URI, this.lastCustomSchemeUri);
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
                callbackContext.sendPluginResult(pluginResult);
            }
            catch (JSONException exc) {
                exc.getMessage();
                callbackContext.error("Unable to format JSON with custom scheme URI");
            }
            return true;
        }
        callbackContext.error("Unknown action");
        // Returning false tells Cordova the action was not handled.
        return false;
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // An accepted URI is stored even when no handler is registered yet, so JavaScript can
        // still fetch it later with getLastCustomSchemeUri.
        String customSchemeUri = getCustomSchemeUri(intent);
        if (customSchemeUri != null) {
            this.lastCustomSchemeUri = customSchemeUri;
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(KEY_CUSTOM_SCHEME_URI, customSchemeUri);
                if (this.callbackContext != null) {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
                    pluginResult.setKeepCallback(true);
                    this.callbackContext.sendPluginResult(pluginResult);
                }
            } catch (JSONException exc) {
                exc.getMessage();
            }
        }
    }

    @Nullable
    static private String getCustomSchemeUri(Intent intent) {
        // Returns the full data string only when the intent has one and its scheme is listed in
        // AppState.allowedSchemes. The list lookup uses equals, so the match is exact and
        // case-sensitive, and any other intent yields null.
        String customSchemeUri = intent.getDataString();
        String scheme = intent.getScheme();

        if (scheme == null || !Arrays.asList(AppState.allowedSchemes).contains(scheme) || customSchemeUri == null) {
            customSchemeUri = null;
        }

        return customSchemeUri;
    }

    static private final String ACTION_INIT_CUSTOM_SCHEME_URI_HANDLER = "initCustomSchemeUriHandler";
    static private final String ACTION_GET_LAST_CUSTOM_SCHEME_URI = "getLastCustomSchemeUri";
    static private final String KEY_CUSTOM_SCHEME_URI = "customSchemeUri";
}
