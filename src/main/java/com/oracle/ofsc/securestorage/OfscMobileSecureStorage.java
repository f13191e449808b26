/*
 * Receives Cordova plugin calls for the actions store, fetch and clear, checks their arguments and
 * hands the work to a task run on Cordova's thread pool. Store passes the value, the optional
 * third argument and the key to StoreTask. Fetch and clear both pass the key to KeyTask, with 1
 * for fetch and 0 for clear. Store reports argument errors at once as plain strings, while fetch
 * and clear report them as a JSON object. Any other action returns false.
 */
package com.oracle.ofsc.securestorage;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.KeyTask;
import unnamed.PluginException;
import unnamed.StoreTask;

public class OfscMobileSecureStorage extends CordovaPlugin {

    @Override
    public final boolean execute(String action, final CordovaArgs args, final CallbackContext callbackContext) {
        try {
            if ("store".equals(action)) {
                String key = null;
                String value = null;
                // optString does not throw when the third argument is absent, so only a missing
                // key or value reaches the catch.
                String patch = null;
                try {
                    key = args.getString(0);
                    value = args.getString(1);
                    patch = args.optString(2);
                } catch (JSONException e) {
                    callbackContext.error("insufficientParams -- Error while parsing args");
                    return true;
                }
                // A key made only of whitespace is refused like an empty one, but a valid key is
                // passed on untrimmed.
                if (key == null || key.trim().isEmpty()) {
                    callbackContext.error("keyMissing -- Key is missing or empty");
                    return true;
                }
                // org.json's getString turns a JSON null into the text "null", so that text also
                // counts as a missing value.
                if (value == null || value.equals("null")) {
                    callbackContext.error("valueMissing -- Value is missing");
                    return true;
                }
                // StoreTask answers the callback once the value is kept, or with the error.
                cordova.getThreadPool().execute(new StoreTask(this,value,patch,key,callbackContext));
                return true;
            }

            if ("fetch".equals(action)) {
                String key;
                try {
                    key = args.getString(0);
                } catch (JSONException e) {
                    // Errors thrown in fetch and clear are caught below and sent as an {errorType,
                    // message} object. Store reports its argument errors as plain strings instead.
                    throw new PluginException("insufficientParams", "Error while parsing args -- " + e.getMessage());
                }
                if (key == null || key.trim().isEmpty()) {
                    throw new PluginException("keyMissing", "Key is missing or empty");
                }
                // Fetch does not answer the callback here; KeyTask is given the callback for that.
                cordova.getThreadPool().execute(new KeyTask(this,key,callbackContext,1));
                return true;
            }

            if ("clear".equals(action)) {
                String key;
                try {
                    key = args.getString(0);
                } catch (JSONException e) {
                    throw new PluginException("insufficientParams", "Error while parsing args -- " + e.getMessage());
                }
                if (key == null || key.trim().isEmpty()) {
                    throw new PluginException("keyMissing", "Key is missing or empty");
                }
                cordova.getThreadPool().execute(new KeyTask(this,key,callbackContext,0));
                // Clear reports success once the task is queued, not when it finishes.
                callbackContext.success();
                return true;
            }
        } catch (PluginException e) {
            //Error Occurred
            e.getMessage();
            // If either put fails, the object is still sent with whatever fields it already holds.
            JSONObject errorObj = new JSONObject();
            try {
                errorObj.put("errorType", e.errorType);
                errorObj.put("message", e.getMessage());
            } catch (JSONException jsonEx) {
            }
            callbackContext.error(errorObj);
            return true;
        }
        // Returning false tells Cordova the action is not handled by this plugin.
        return false;
    }

}
