/*
 * Runs on a worker thread to answer deleteCredentials. It asks the plugin's hardware detector to
 * remove the key for this instance and login, then replies success with no payload, or replies
 * with an error carrying the BiometricException message when the removal throws.
 */
package unnamed;

import com.oracle.ofsc.mobile.biometricid.BiometricId;

import org.apache.cordova.CallbackContext;

/**
 * deleteCredentials: removes the key store entry and the key registry entry of "instance.login".
 */
public final class DeleteCredentialsTask implements Runnable {
    public final BiometricId plugin;
    public final String instanceName;
    public final String userLogin;
    public final CallbackContext callbackContext;

    public DeleteCredentialsTask(BiometricId plugin, String instanceName, String userLogin, CallbackContext callbackContext) {
        this.plugin = plugin;
        this.instanceName = instanceName;
        this.userLogin = userLogin;
        this.callbackContext = callbackContext;
    }

    @Override
    public void run() {
        try {
            plugin.getHardwareDetector().removeKey(instanceName, userLogin);
            // Success is sent only after removeKey returned without throwing.
            callbackContext.success();
        } catch (BiometricException e) {
            callbackContext.error(e.getMessage());
        }
    }
}
