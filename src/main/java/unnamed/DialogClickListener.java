/*
 * Handles a button of an alert shown by a BiometricAuthentication activity: kind 0 brings the
 * fingerprint prompt back, and any other kind finishes the activity with result code 3.
 */
package unnamed;

import android.content.DialogInterface;

import com.oracle.ofsc.mobile.biometricid.BiometricAuthentication;

/**
 * The buttons of BiometricAuthentication's "continue?" alert: kind 0 shows the prompt again, kind
 * 1 cancels.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Object target;
    public final int kind;

    public DialogClickListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // target must be a BiometricAuthentication, or the cast throws ClassCastException on
        // click.
        BiometricAuthentication activity = (BiometricAuthentication) target;
        if (kind == 0) {
            activity.showFingerprintPrompt();
        } else {
            activity.finishWithResult(3);
        }
    }
}
