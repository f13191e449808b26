/*
 * Hashes text with a named MessageDigest algorithm and renders the digest as lowercase
 * hexadecimal, two characters per byte.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtil {

    /**
     * The digest of text with the given algorithm, as lowercase hex.
     */
    public static String hash(String algorithm, String text) {
        try {
            // String.valueOf turns a null text into "null", so a null input is hashed as that word
            // instead of throwing.
            byte[] digest = MessageDigest.getInstance(algorithm).digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name becomes an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }
}
