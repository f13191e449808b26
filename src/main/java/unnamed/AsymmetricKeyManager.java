/*
 * Manages one RSA key pair under a fixed alias in the Android key store. Its expiry time is kept
 * in private shared preferences under the same name. generateKey creates the pair and then records
 * the expiry, and dismissKey deletes both. getKeyPair checks the recorded expiry before it reads
 * the key store, so the preference entry controls access to the key. The key store is loaded
 * afresh on each use.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * The RSA key pair (AndroidKeyStore) whose public part push senders encrypt to, with RSA-OAEP
 * (SHA-256, MGF1 SHA-1). Its expiry is kept next to it; once expired the pair is not handed out.
 */
public final class AsymmetricKeyManager {
    /**
     * Serves as both the key store alias and the shared preferences file name.
     */
    private static final String ALIAS = "com.oracle.ofsc.notification.asymmetricKey";
    private static final String EXPIRATION_KEY = "expiration";

    public final Context context;

    public AsymmetricKeyManager(Context context) {
        this.context = context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(ALIAS, Context.MODE_PRIVATE);
    }

    private KeyStore keyStore() throws AsymmetricKeyException {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android key store needs load(null) before any entry can be read or deleted.
            keyStore.load(null);
            return keyStore;
        } catch (GeneralSecurityException | java.io.IOException e) {
            throw new AsymmetricKeyException("Key store unavailable: " + e.getMessage());
        }
    }

    /** Replaces the key pair with a new one valid until expireAtMs. */
    public void generateKey(long expireAtMs) throws AsymmetricKeyException {
        // Rejects an expiry at or before the present, including expireAtMs equal to the current
        // milliseconds.
        if (expireAtMs <= System.currentTimeMillis()) {
            throw new AsymmetricKeyException("Expiration time is in the past");
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            // The same expireAtMs is given to the key store as the key's validity end and is
            // stored below in the preferences.
            generator.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(2048)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setKeyValidityEnd(new Date(expireAtMs))
                    .build());
            generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new AsymmetricKeyException("Unable to generate key: " + e.getMessage());
        }
        // The expiry is written only after the pair was generated, and commit writes at once so
        // getExpiration sees it straight away.
        prefs().edit().putLong(EXPIRATION_KEY, expireAtMs).commit();
    }

    public void dismissKey() throws AsymmetricKeyException {
        try {
            keyStore().deleteEntry(ALIAS);
        } catch (GeneralSecurityException e) {
            throw new AsymmetricKeyException("Unable to delete key: " + e.getMessage());
        }
        // The expiry is removed only after the key store entry is deleted; if the deletion throws,
        // the expiry stays.
        prefs().edit().remove(EXPIRATION_KEY).commit();
    }

    /** Null when there is no key pair or it has expired. */
    public KeyPair getKeyPair() throws AsymmetricKeyException {
        Date expiration = getExpiration();
        // The expiry check comes first, so an expired pair is not read even while it is still in
        // the key store.
        if (expiration == null || expiration.before(new Date())) {
            return null;
        }
        try {
            KeyStore keyStore = keyStore();
            Certificate certificate = keyStore.getCertificate(ALIAS);
            // Android key store keys take no password, hence the null.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(ALIAS, null);
            return certificate == null || privateKey == null ? null : new KeyPair(certificate.getPublicKey(), privateKey);
        } catch (GeneralSecurityException e) {
            throw new AsymmetricKeyException("Unable to read key: " + e.getMessage());
        }
    }

    /** Null when no key pair was generated. */
    public Date getExpiration() throws AsymmetricKeyException {
        long expireAtMs = prefs().getLong(EXPIRATION_KEY, 0);
        // 0 marks a missing entry; generateKey never stores 0, because it rejects times in the
        // past.
        return expireAtMs == 0 ? null : new Date(expireAtMs);
    }
}
