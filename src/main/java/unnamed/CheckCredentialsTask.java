/*
 * Runs on a worker thread to answer a hasCredentials call. It asks the plugin's hardware detector
 * to reconcile the key registry with the key store for this instance and login. It replies OK with
 * true when syncKeyRegistry returns true, sends the plugin's auth-failure reply when it returns
 * false, and sends an error with the message when it throws BiometricException.
 */
package unnamed;

import com.oracle.ofsc.mobile.biometricid.BiometricId;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

/**
 * hasCredentials before API 28: true when the key registry and the key store both hold the key.
 */
public final class CheckCredentialsTask implements Runnable {
    public final BiometricId plugin;
    public final String instanceName;
    public final String userLogin;
    public final CallbackContext callbackContext;

    public CheckCredentialsTask(BiometricId plugin, String instanceName, String userLogin, CallbackContext callbackContext) {
        this.plugin = plugin;
        this.instanceName = instanceName;
        this.userLogin = userLogin;
        this.callbackContext = callbackContext;
    }

    @Override
    public void run() {
        try {
            // A false result is not an error, so it goes through BiometricId.sendAuthFailure
            // rather than callbackContext.error.
            if (plugin.getHardwareDetector().syncKeyRegistry(instanceName, userLogin)) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
            } else {
                BiometricId.sendAuthFailure(callbackContext);
            }
        } catch (BiometricException e) {
            callbackContext.error(e.getMessage());
        }
    }
}
