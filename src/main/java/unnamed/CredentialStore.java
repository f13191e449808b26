/*
 * Keeps two strings per alias as one JSON text in a private preferences file. saveCredentials
 * writes them with an asynchronous apply, and readCredentials parses them back into a map keyed
 * "item1" and "item2".
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The biometric key registry: per "instance.login" alias a JSON object {"item1": IV, "item2":
 * ciphertext}, in the same preferences file PluginUtils.storeEncrypted writes.
 */
public final class CredentialStore {
    public final SharedPreferences preferences;

    public CredentialStore(Context context) {
        preferences = context.getSharedPreferences("com.oracle.ofsc.mobile.biometricid.KeyRegistry", Context.MODE_PRIVATE);
    }

    /** Empty when nothing is stored under alias. */
    public HashMap<String, String> readCredentials(String alias) throws BiometricException {
        HashMap<String, String> result = new HashMap<>();
        // An alias with nothing stored gives the empty map rather than null, so callers must check
        // for the keys themselves.
        String value = preferences.getString(alias, null);
        if (value != null) {
            try {
                JSONObject json = new JSONObject(value);
                // optString with a null fallback puts null into the map when a key is absent from
                // the stored JSON, so the map can hold both keys with null values.
                result.put("item1", json.optString("item1", null));
                result.put("item2", json.optString("item2", null));
            } catch (JSONException e) {
                throw new BiometricException("Unable to read stored credentials", e);
            }
        }
        return result;
    }

    public void saveCredentials(String alias, String item1, String item2) throws BiometricException {
        try {
            JSONObject json = new JSONObject().put("item1", item1).put("item2", item2);
            // apply writes to disk in the background, but a read right after still sees the new
            // value because the in-memory preferences change at once.
            preferences.edit().putString(alias, json.toString()).apply();
        } catch (JSONException e) {
            throw new BiometricException("Unable to store credentials", e);
        }
    }
}
