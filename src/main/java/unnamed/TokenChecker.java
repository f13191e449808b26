/*
 * Decides whether a header.payload.signature token has expired. isExpired splits the token on dots
 * and URL-safe Base64 decodes each part into the parsed map. It then reads the numeric exp field
 * of the payload JSON and compares it with the current time.
 */
package unnamed;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class TokenChecker {

    public final String token;
    public final HashMap<String, String> parsed;

    public TokenChecker(String token) {
        this.token = token;
        parsed = new HashMap<>(3);
        parsed.put("payload", "");
        parsed.put("header", "");
        parsed.put("signature", "");
    }

    public final boolean isExpired() {
        String header = "";
        String payload = "";
        String signature = "";
        // exp stays 0 when the payload is not JSON or has no exp, and time 0 lies before now, so
        // such a token counts as expired.
        long exp = 0;
        // A missing part stays empty. Each part is URL-safe Base64 decoded into parsed.
        final String[] parts = token.split("\\.");
        header = parts.length < 1?header:parts[0];
        payload = parts.length < 2?payload:parts[1];
        signature = parts.length < 3?signature:parts[2];
        try {
            byte[] decodedHeader = Base64.decode(header.getBytes("UTF-8"), Base64.URL_SAFE);
            header = new String(decodedHeader, "UTF-8");
            parsed.put("header", header);
            byte[] decodedPayload = Base64.decode(payload.getBytes("UTF-8"), Base64.URL_SAFE);
            payload = new String(decodedPayload, "UTF-8");
            parsed.put("payload", payload);
            byte[] decodedSignature = Base64.decode(signature.getBytes("UTF-8"), Base64.URL_SAFE);
            signature = new String(decodedSignature, "UTF-8");
            parsed.put("signature", signature);
        } catch (UnsupportedEncodingException e) {
            e.getLocalizedMessage();
        }
        header = parsed.get("header");
        payload = parsed.get("payload");
        try {
            exp = new JSONObject(parsed.get("payload")).getLong("exp");
        } catch (JSONException e) {
            e.getLocalizedMessage();
        }
        // A value of fewer than 13 digits is read as seconds and scaled to milliseconds, so exp 5
        // gives 5000; a 13-digit value is used as milliseconds.
        String dateText = String.valueOf(exp).length() < 13 ? String.valueOf(exp * 1000L) : String.valueOf(exp);
        Timestamp tokenExp = new Timestamp(Long.parseLong(dateText));
        Timestamp currTime = new Timestamp(System.currentTimeMillis());
        // The comparison is strictly before, so a token expiring at the exact current millisecond
        // is not yet expired.
        boolean result = tokenExp.before(currTime);
        tokenExp.toString();
        currTime.toString();
        return result;
    }
}
