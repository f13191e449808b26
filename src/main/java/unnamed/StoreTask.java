/*
 * Runs one store request while holding the KeyTask.class lock, so two stores never interleave.
 * With patch "true", the old value is read back through KeyTask.read and, when it is present, the
 * new JSON object's top-level fields overwrite or add to it; otherwise value is stored as given.
 * The result is encrypted with the key under KeyTask.ALIAS, which is created on first use. It is
 * saved in KeyTask's preferences as the iv, a colon, then the cipher text.
 */
package unnamed;

import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps value under key, encrypted as KeyTask reads it. With patch "true" the value is a JSON object
 * whose fields are merged into the JSON object already kept under key.
 */
public final class StoreTask implements Runnable {
    public final CordovaPlugin plugin;
    public final String value;
    public final String patch;
    public final String key;
    public final CallbackContext callbackContext;

    public StoreTask(CordovaPlugin plugin, String value, String patch, String key, CallbackContext callbackContext) {
        this.plugin = plugin;
        this.value = value;
        this.patch = patch;
        this.key = key;
        this.callbackContext = callbackContext;
    }

    @Override
    public void run() {
        synchronized (KeyTask.class) {
            try {
                String stored = value;
                // When nothing is stored yet under key, old is null, and a patch stores value as
                // it is, without parsing it.
                String old = "true".equals(patch) ? KeyTask.read(plugin, key) : null;
                if (old != null) {
                    JSONObject merged = new JSONObject(old);
                    JSONObject changes = new JSONObject(value);
                    for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                        String name = keys.next();
                        // Only top-level fields merge: old {"a":1,"b":{"x":1}} with changes
                        // {"b":{"y":2}} gives {"a":1,"b":{"y":2}}.
                        merged.put(name, changes.get(name));
                    }
                    stored = merged.toString();
                }
                KeyEntry entry = new KeyEntry(KeyTask.ALIAS);
                if (!entry.hasKey()) {
                    entry.createKey();
                }
                entry.initEncryptCipher();
                String cipherText = entry.encrypt(stored);
                // commit writes synchronously, so the value is on disk before success is sent.
                KeyTask.prefs(plugin).edit().putString(key, entry.iv + ":" + cipherText).commit();
                callbackContext.success();
            } catch (JSONException e) {
                KeyTask.fail(callbackContext, new PluginException("patchFailed", "Unable to merge the value as JSON -- " + e.getMessage()));
            } catch (BiometricException e) {
                KeyTask.fail(callbackContext, new PluginException("storageError", "Unable to encrypt the value -- " + e.getMessage()));
            } catch (PluginException e) {
                KeyTask.fail(callbackContext, e);
            }
        }
    }
}
