package com.oracle.managedconfiguration;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.RestrictionsException;

public class ManagedConfiguration extends CordovaPlugin {

    /**
     * Get JSON object with restrictions for this application.
     * @return managed configuration of this application.
     */
    public final JSONObject getRestrictions() throws RestrictionsException {

        RestrictionsManager restrictionsManager = (RestrictionsManager) this.cordova.getActivity().getApplicationContext().getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle restrictions = restrictionsManager.getApplicationRestrictions();
        JSONObject result = new JSONObject();
        // A missing or empty restrictions bundle yields an empty object, not an error.
        if (restrictions != null && !restrictions.keySet().isEmpty()) {
            Set<String> keys = restrictions.keySet();
            if (keys != null) {
                for (String key : keys) {
                    try {
                        Object obj = restrictions.get(key);
                        // If wrap returns null, put removes the key. Values put rejects, such as
                        // NaN doubles, throw.
                        result.put(key, JSONObject.wrap(obj)); // JSONObject.wrap could return String
                    } catch (JSONException e) {
                        e.getMessage();
                        // One failing key aborts the whole result; the JSONException message is
                        // not passed on.
                        throw new RestrictionsException();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Executes the request.
     *
     * @param action   The action to execute.
     * @param args     The exec() arguments.
     * @param callback The callback context used when calling back into JavaScript.
     * @return Whether the action was valid.
     */
    @Override
    public final boolean execute(String action, JSONArray args, CallbackContext callback) {
        // Returning false for any other action lets Cordova report it as invalid.
        if ("getConfiguration".equals(action)) {
            try {
                JSONObject obj = getRestrictions();
                // return configuration as JavaScript object
                callback.success(obj);
            } catch (RestrictionsException e) {
                callback.error(e.getMessage());
            }
            return true;
        }
        return false;
    }
}
