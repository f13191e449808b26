package unnamed;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts a push message body. Chosen layout: AES/CBC/PKCS5Padding, the mode the app's other AES
 * code uses (biometric credentials), with the 16-byte IV first and the ciphertext after it; the
 * key (Base64) is 16, 24 or 32 bytes.
 */
public final class AesDecryptor {

    public static byte[] decrypt(String base64Key, byte[] message) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        if (base64Key == null) {
            throw new InvalidKeyException("No AES key");
        }
        // A key of 16, 24 or 32 bytes gives AES-128, 192 or 256. Any other length fails in init
        // with InvalidKeyException.
        SecretKeySpec key = new SecretKeySpec(Base64.decode(base64Key, Base64.NO_WRAP), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // A message shorter than 16 bytes makes IvParameterSpec throw IllegalArgumentException.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(message, 0, 16));
        // Example: 48 bytes give a 16-byte IV and 32 bytes of ciphertext, which decrypt to 16..31
        // bytes. A wrong key usually surfaces as BadPaddingException.
        return cipher.doFinal(message, 16, message.length - 16);
    }
}
