/*
 * Turns the fingerprint dialog's handler messages into the reply for the retrieveCredentials call.
 * The success payload is built by BiometricId.passwordResult from the message data and the call's
 * original arguments.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.oracle.ofsc.mobile.biometricid.BiometricId;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;

/**
 * retrieveCredentials before API 28: the fingerprint dialog's message, 1 with "userPassword" in
 * its data, 2 failed, 3 canceled.
 */
public final class AuthResultCallback implements Handler.Callback {
    public final BiometricId plugin;
    public final CordovaArgs args;
    public final CallbackContext callbackContext;

    public AuthResultCallback(BiometricId plugin, CordovaArgs args, CallbackContext callbackContext) {
        this.plugin = plugin;
        this.args = args;
        this.callbackContext = callbackContext;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                try {
                    // A BiometricException from passwordResult becomes an error reply instead of a
                    // success.
                    callbackContext.success(BiometricId.passwordResult(plugin, msg.getData(), args));
                } catch (BiometricException e) {
                    callbackContext.error(e.getMessage());
                }
                return true;
            case 2:
                BiometricId.sendAuthFailure(callbackContext);
                return true;
            case 3:
                callbackContext.error("Authentication by fingerprint is canceled");
                return true;
            default:
                // Returning false leaves other codes to the handler's own handleMessage.
                return false;
        }
    }
}
