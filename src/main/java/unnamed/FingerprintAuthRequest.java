package unnamed;

import android.content.Context;
import android.os.Handler;

/**
 * Saving a password before API 28: a new key store key encrypts it once the finger matched; the
 * registry keeps {"item1": IV, "item2": ciphertext} (the older format, with no "]").
 */
public final class FingerprintAuthRequest extends AuthRequest {
    public final String userPassword;

    public FingerprintAuthRequest(Context context, Handler handler, String iName, String uLogin, String uPassword) throws BiometricException {
        // The alias is "instance.login", e.g. "inst.user" for instance inst and login user.
        super(context, handler, iName + "." + uLogin);
        this.userPassword = uPassword;
        // The key and cipher are prepared before the dialog, so a failure here throws from the
        // constructor.
        keyEntry.createKey();
        keyEntry.initEncryptCipher();
    }

    @Override
    public void onAuthenticated() throws BiometricException {
        String cipherText = keyEntry.encrypt(userPassword);
        // The IV is stored next to the ciphertext because decrypting needs both.
        credentialStore.saveCredentials(accountKey, keyEntry.iv, cipherText);
        handler.sendEmptyMessage(1);
    }
}
