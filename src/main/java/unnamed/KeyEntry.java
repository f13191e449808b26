/*
 * Keeps one AES key in the Android KeyStore under a fixed alias, and uses it to turn strings into
 * Base64 ciphertext and back. createKey generates the key. initEncryptCipher builds an AES/CBC
 * cipher, lets the provider pick an IV and saves that IV in iv. initDecryptCipher later rebuilds a
 * cipher from the saved IV. cipher and iv are shared state, so an init call must come before
 * encrypt or decrypt, and decrypting needs the IV from the matching encryption. Failures are
 * rethrown as BiometricException, and some failures that point to an unusable key are rethrown as
 * KeyInvalidatedException.
 */
package unnamed;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public final class KeyEntry {
    public final String keyAlias;
    public final KeyStore keyStore;

    public KeyGenerator keyGenerator;
    public Cipher cipher;
    public String iv;

    /**
     * load(null) opens AndroidKeyStore without a stream or password; a failure at either step
     * aborts construction.
     */
    public KeyEntry(String keyAlias) throws BiometricException {
        this.keyAlias = keyAlias;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            try {
                keyStore.load(null);
                this.keyStore = keyStore;
            } catch (IllegalArgumentException | IOException | NoSuchAlgorithmException | CertificateException e) {
                throw new BiometricException("Failed to load the KeyStore", e);
            }
        } catch (KeyStoreException e) {
            throw new BiometricException("Failed to get an instance of KeyStore", e);
        }
    }

    public final void createKey() throws BiometricException {
        KeyGenParameterSpec keyGenParameterSpec;
        // The generator is created on the first call and reused on later calls.
        if (this.keyGenerator == null) {
            try {
                this.keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            } catch (NullPointerException | NoSuchAlgorithmException | NoSuchProviderException | IllegalArgumentException e) {
                throw new BiometricException("Failed to get an instance of KeyGenerator", e);
            }
        }
        try {
            // CBC with PKCS7Padding must match the
            // "AES/CBC/PKCS7Padding" transformation in both init methods.
            keyGenParameterSpec = new KeyGenParameterSpec.Builder(this.keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("CBC").setEncryptionPaddings("PKCS7Padding").build();
            // init runs on every call, so each createKey generates a new key from the same spec
            // and alias.
            this.keyGenerator.init(keyGenParameterSpec);
            this.keyGenerator.generateKey();
        } catch (InvalidAlgorithmParameterException e) {
            throw new BiometricException("Unable to create a symmetric key in the KeyStore", e);
        }
    }

    public final String decrypt(String cipherText, Cipher cipher) throws BiometricException {
        // A null argument falls back to the cipher field, which must already be set up for
        // decryption.
        Cipher decryptCipher = cipher == null ? this.cipher : cipher;
        try {
            // NO_WRAP, matching encrypt. Bytes become text with the default charset, as
            // in encrypt.
            return new String(decryptCipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)));
        } catch (IllegalStateException | IllegalBlockSizeException | BadPaddingException e) {
            // Only IllegalBlockSizeException counts as key invalidation; IllegalStateException,
            // such as from an uninitialized cipher, and BadPaddingException become
            // BiometricException.
            if (e instanceof IllegalBlockSizeException) {
                throw new KeyInvalidatedException(e);
            }
            throw new BiometricException("Failed to decrypt given text by given Cipher", e);
        }
    }

    public final void deleteKey() throws BiometricException {
        try {
            this.keyStore.deleteEntry(this.keyAlias);
        } catch (KeyStoreException e) {
            throw new BiometricException("Unable to delete a key from the KeyStore", e);
        }
    }

    public final String encrypt(String plainText) throws BiometricException {
        try {
            // Needs initEncryptCipher to have run first; the result can be decrypted only with the
            // iv that call stored.
            return Base64.encodeToString(this.cipher.doFinal(plainText.getBytes()), Base64.NO_WRAP);
        } catch (IllegalStateException | IllegalBlockSizeException | BadPaddingException e) {
            throw new BiometricException("Failed to encrypt given text by given Cipher", e);
        }
    }

    public final SecretKey getSecretKey() throws BiometricException {
        try {
            // AndroidKeyStore keys have no password, hence null; getKey returns null when no entry
            // exists for the alias.
            return (SecretKey) this.keyStore.getKey(this.keyAlias, null);
        } catch (UnrecoverableKeyException e) {
            // An unrecoverable key is reported as invalidated, not as a general failure.
            throw new KeyInvalidatedException(e);
        } catch (KeyStoreException | NoSuchAlgorithmException e) {
            throw new BiometricException("Unable to get a generated key from the KeyStore", e);
        }
    }

    public final boolean hasKey() throws BiometricException {
        try {
            // True only when an entry is stored under keyAlias.
            return this.keyStore.containsAlias(this.keyAlias);
        } catch (KeyStoreException e) {
            throw new BiometricException("Unable to check availability of a key by name", e);
        }
    }

    public final void initDecryptCipher() throws BiometricException {
        try {
            // A new Cipher replaces any earlier one, so a cipher that was set up for encryption is
            // discarded.
            this.cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            try {
                // Requires iv to be set, normally by initEncryptCipher.
                IvParameterSpec ivParameterSpec = new IvParameterSpec(Base64.decode(this.iv, Base64.NO_WRAP));
                // BiometricException from getSecretKey is not caught here and reaches the caller
                // unchanged.
                this.cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), ivParameterSpec);
            } catch (KeyPermanentlyInvalidatedException e) {
                throw new KeyInvalidatedException(e);
            } catch (InvalidKeyException | InvalidAlgorithmParameterException | UnsupportedOperationException e) {
                throw new BiometricException("Unable to init the Cipher for decryption with a generated Key and IV", e);
            }
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new BiometricException("Failed to get an instance of Cipher", e);
        }
    }

    public final void initEncryptCipher() throws BiometricException {
        try {
            this.cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            try {
                // No IV is supplied, so the provider generates one, read
                // back on the next line.
                this.cipher.init(Cipher.ENCRYPT_MODE, getSecretKey());
                // Each call overwrites iv; a 16-byte CBC IV becomes a 24-character NO_WRAP Base64
                // string, which initDecryptCipher decodes the same way.
                this.iv = new String(Base64.encode(this.cipher.getIV(), Base64.NO_WRAP));
            } catch (KeyPermanentlyInvalidatedException e) {
                throw new KeyInvalidatedException(e);
            } catch (InvalidKeyException | UnsupportedOperationException e) {
                throw new BiometricException("Unable to init the Cipher to encrypt with a generated Key", e);
            }
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new BiometricException("Failed to get an instance of Cipher", e);
        }
    }
}
