package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads values out of a decrypted push message's JSON.
 */
public final class JsonMessageParser {
    public final JSONObject json;

    /**
     * Throws IllegalStateException when the message is missing or not a JSON object.
     */
    public JsonMessageParser(String message) {
        try {
            // A null message fails inside JSONObject with NullPointerException, so it is caught
            // with the parse error and becomes the same IllegalStateException.
            json = new JSONObject(message);
        } catch (JSONException | NullPointerException e) {
            throw new IllegalStateException("Not a JSON message", e);
        }
    }

    /**
     * The value of key inside the object parentKey (the top level when null): type 1 gives a
     * String (an object as its JSON text), type 3 a Boolean. Null when absent.
     */
    public Object getValue(String key, int type, String parentKey) {
        JSONObject parent = parentKey == null ? json : json.optJSONObject(parentKey);
        // isNull is true both for a missing key and for a JSON null, so both give null.
        if (parent == null || parent.isNull(key)) {
            return null;
        }
        // Every type other than 3 is read as a String. optBoolean gives false for anything but a
        // boolean or the text "true"/"false".
        return type == 3 ? parent.optBoolean(key) : parent.optString(key);
    }
}
