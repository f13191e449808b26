/*
 * Helpers for a Cordova plugin that read and check string arguments, join the first two into an
 * alias, and encrypt a value with AES under a key derived from that alias. The result is saved as
 * JSON in private shared preferences. storeEncrypted runs getKeyAlias, then encrypt, then reads
 * the static iv that encrypt has just set, so the stored IV belongs to the call that came just
 * before. The remaining helpers log errors, look up string resources by name and check the API
 * level.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.CordovaArgs;
import org.json.JSONException;
import org.json.JSONObject;

public final class PluginUtils {
    /**
     * Base64 of the IV used by the most recent encrypt call; each call overwrites it.
     */
    public static String iv;
    public static final SecureRandom random = new SecureRandom();

    /**
     * Uses PBKDF2 with HMAC-SHA1, 1000 iterations and a 256-bit output, so the same password and
     * salt always give the same AES key. Any failure is logged and then rethrown unchecked.
     */
    public static SecretKeySpec deriveKey(String password, byte[] salt) {
        try {
            final PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray(), salt, 1000, 256);
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            final SecretKey secretKey = keyFactory.generateSecret(pbeKeySpec);
            return new SecretKeySpec(secretKey.getEncoded(), "AES");
        } catch (GeneralSecurityException e) {
            logError("Biometric Plugin deriveKey() exception: " + e.getLocalizedMessage());
            throw new RuntimeException(e);
        }
    }

    public static String encrypt(String value, String keyAlias) {
        // A fresh 32-byte salt on every call gives a new key each time, so encrypting the same
        // value twice produces different output.
        final byte[] salt = new byte[32];
        random.nextBytes(salt);
        SecretKeySpec secretKey = deriveKey(keyAlias, salt);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV length follows the cipher's block size, which is 16 bytes for AES.
            byte[] iv = new byte[cipher.getBlockSize()];
            random.nextBytes(iv);
            IvParameterSpec ivParams = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParams);
            PluginUtils.iv = new String(Base64.encode(cipher.getIV(), Base64.NO_WRAP));
            byte[] cipherText = cipher.doFinal(value.getBytes("UTF-8"));

            // Output is salt, IV and ciphertext, each in unwrapped Base64, joined by ']'. The
            // Base64 alphabet never contains ']', so splitting on it recovers all three parts
            // needed to decrypt.
            return String.format("%s%s%s%s%s", Base64.encodeToString(salt, Base64.NO_WRAP), "]",
                    Base64.encodeToString(iv, Base64.NO_WRAP), "]",
                    Base64.encodeToString(cipherText, Base64.NO_WRAP));
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            logError("Biometric Plugin encrypt() exception: " + e.getLocalizedMessage());
            throw new RuntimeException(e);
        } catch (Exception e) {
            logError("Biometric Plugin encrypt() error : " + e.getLocalizedMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * A null argument, a read failure, or a value that is empty after trimming each throws
     * BiometricException with code 0. For example, ' abc ' returns 'abc', while '   ' throws.
     */
    public static String getStringArg(CordovaArgs args, int argIndex) throws BiometricException {
        if (args.isNull(argIndex)) {
            throw new BiometricException("Argument with given index is not set", 0);
        }
        String value;
        try {
            value = args.getString(argIndex);
            value = value.trim();
        } catch (JSONException e) {
            e.getMessage();
            throw new BiometricException("Unexpected error during getting argument", 0);
        }
        if (value.isEmpty()) {
            throw new BiometricException("Argument with given index is empty", 0);
        }
        return value;
    }

    public static String getKeyAlias(Context context, CordovaArgs args) throws BiometricException {
        String clientId = getStringArg(args, 0);
        String runtimeId = getStringArg(args, 1);
        // For example, the arguments 'client' and 'run1' give 'client.run1', which serves both as
        // the key-derivation password and as the preferences key.
        return clientId + "." + runtimeId;
    }

    public static void storeEncrypted(Context context, CordovaArgs args, String value) throws BiometricException {
        String keyAlias = getKeyAlias(context, args);
        String cipherText = encrypt(value, keyAlias);
        // item2 holds the whole salt]iv]ciphertext string and item1 repeats the IV; storing again
        // under the same alias replaces the earlier entry.
        HashMap map = new HashMap();
        map.put("item2", cipherText);
        map.put("item1", iv);
        SharedPreferences prefs = context.getSharedPreferences("com.oracle.ofsc.mobile.biometricid.KeyRegistry", Context.MODE_PRIVATE);
        // apply updates memory at once and writes to disk in the background, so a write failure is
        // not reported here.
        prefs.edit().putString(keyAlias, new JSONObject(map).toString()).apply();
    }

    public static void logError(String s) {
        EventLogger.logMessage("biometric", s);
    }

    /**
     * Returns 0 when the app package has no string resource with that name.
     */
    public static int getStringResourceId(Context context, String key) {
        return context.getResources().getIdentifier(key, "string", context.getPackageName());
    }

    public static boolean isApi28OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }
}
