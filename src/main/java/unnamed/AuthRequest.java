package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/**
 * A fingerprint request before API 28: the key store key of "instance.login" with its cipher made
 * ready before the dialog shows. This one reads the stored password back; the handler gets what=1
 * with "userPassword" in the message data.
 */
public class AuthRequest {
    public final CredentialStore credentialStore;
    public final String accountKey;
    public final Handler handler;
    public final KeyEntry keyEntry;

    protected AuthRequest(Context context, Handler handler, String accountKey) throws BiometricException {
        this.credentialStore = new CredentialStore(context);
        this.accountKey = accountKey;
        this.handler = handler;
        this.keyEntry = new KeyEntry(accountKey);
    }

    public AuthRequest(Context context, Handler handler, String iName, String uLogin) throws BiometricException {
        // Example: "inst" and "user" give the key "inst.user".
        this(context, handler, iName + "." + uLogin);
        HashMap<String, String> item = credentialStore.readCredentials(accountKey);
        // item2 holds the encrypted password and item1 its IV. Both must exist, together with the
        // key store key.
        if (item.get("item2") == null || !keyEntry.hasKey()) {
            throw new BiometricException("Required key is absent in KeyRegistry");
        }
        // The IV is set before initDecryptCipher, which needs it.
        keyEntry.iv = item.get("item1");
        keyEntry.initDecryptCipher();
    }

    /** Called once the finger matched. */
    public void onAuthenticated() throws BiometricException {
        // The stored credentials are read again at authentication time.
        String password = keyEntry.decrypt(credentialStore.readCredentials(accountKey).get("item2"), null);
        Bundle data = new Bundle();
        data.putString("userPassword", password);
        // what=1 tells the handler that the password is in the data.
        Message message = handler.obtainMessage(1);
        message.setData(data);
        message.sendToTarget();
    }
}
