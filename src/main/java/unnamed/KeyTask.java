/*
 * Handles a stored-value request on a worker thread. Mode 0 deletes the entry with a synchronous
 * commit and replies nothing. Any other mode decrypts the entry with the key store key named by
 * ALIAS and replies with the plain value, or with a JSON error of errorType and message. All work
 * runs under the class lock, so reads and removals from different tasks never interleave.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads (mode 1) or removes (mode 0) the value kept under key. Values are kept encrypted with an AES
 * key from the device key store, as "iv:ciphertext" in private preferences.
 */
public final class KeyTask implements Runnable {
    /**
     * Names both the preferences file and the key store entry.
     */
    public static final String ALIAS = "OfscMobileSecureStorage";

    public final CordovaPlugin plugin;
    public final String key;
    public final CallbackContext callbackContext;
    public final int mode;

    public KeyTask(CordovaPlugin plugin, String key, CallbackContext callbackContext, int mode) {
        this.plugin = plugin;
        this.key = key;
        this.callbackContext = callbackContext;
        this.mode = mode;
    }

    @Override
    public void run() {
        synchronized (KeyTask.class) {
            if (mode == 0) {
                // commit finishes the write before returning, unlike apply.
                prefs(plugin).edit().remove(key).commit();
                return;
            }
            try {
                String value = read(plugin, key);
                if (value == null) {
                    // A missing value is reported as errorType "valueMissing" through the same
                    // JSON error path as a decryption failure.
                    throw new PluginException("valueMissing", "No value is stored for the key");
                }
                callbackContext.success(value);
            } catch (PluginException e) {
                fail(callbackContext, e);
            }
        }
    }

    public static SharedPreferences prefs(CordovaPlugin plugin) {
        return plugin.cordova.getActivity().getSharedPreferences(ALIAS, Context.MODE_PRIVATE);
    }

    /** The decrypted value kept under key, or null when there is none. */
    public static String read(CordovaPlugin plugin, String key) throws PluginException {
        String stored = prefs(plugin).getString(key, null);
        if (stored == null) {
            return null;
        }
        try {
            KeyEntry entry = new KeyEntry(ALIAS);
            // The split uses the first ':'; for example, "abc:def" gives IV "abc" and ciphertext
            // "def".
            entry.iv = stored.substring(0, stored.indexOf(':'));
            entry.initDecryptCipher();
            return entry.decrypt(stored.substring(stored.indexOf(':') + 1), null);
        } catch (BiometricException e) {
            // A BiometricException from the key store becomes errorType "storageError", with its
            // message kept after the "--".
            throw new PluginException("storageError", "Unable to decrypt the value -- " + e.getMessage());
        }
    }

    public static void fail(CallbackContext callbackContext, PluginException e) {
        JSONObject errorObj = new JSONObject();
        try {
            errorObj.put("errorType", e.errorType);
            errorObj.put("message", e.getMessage());
        } catch (JSONException jsonEx) {
        }
        // The error payload is a JSON object such as {"errorType":"valueMissing","message":"No
        // value is stored for the key"}.
        callbackContext.error(errorObj);
    }
}
