package unnamed;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;

/**
 * A plugin call waiting for the user's permission answer.
 */
public final class PendingRequest {
    public final int requestCode;
    public final CallbackContext callbackContext;
    /**
     * Not final: null until it is set after construction.
     */
    public CordovaArgs args;

    public PendingRequest(int requestCode, CallbackContext callbackContext) {
        this.requestCode = requestCode;
        this.callbackContext = callbackContext;
    }
}
