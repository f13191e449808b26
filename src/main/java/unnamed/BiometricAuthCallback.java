package unnamed;

import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;

import com.oracle.ofsc.mobile.biometricid.BiometricAuthentication;

/**
 * The prompt's outcome, turned into the activity's result code ("biometric_auth_key"): 1 saved,
 * 5 password read, 2 failed, 3 canceled by the user, 4 canceled by the system, 7 locked out.
 */
public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final BiometricAuthentication activity;

    public BiometricAuthCallback(BiometricAuthentication activity) {
        this.activity = activity;
    }

    @Override
    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
        try {
            // Save mode encrypts and stores the password, then reports 1. Any other mode reads the
            // password back.
            if ("save_biometric".equals(activity.authMode)) {
                String cipherText = PluginUtils.encrypt(activity.userPassword, activity.accountKey);
                activity.credentialStore.saveCredentials(activity.accountKey, PluginUtils.iv, cipherText);
                activity.finishWithResult(1);
            } else {
                BiometricAuthentication.decryptPassword(activity);
            }
        } catch (BiometricException | RuntimeException e) {
            PluginUtils.logError("BiometricAuthCallback : " + e.getLocalizedMessage());
            activity.finishWithResult(2);
        }
    }

    @Override
    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
        switch (errorCode) {
            case BiometricPrompt.ERROR_CANCELED:
                // Canceled because the activity left the screen: onResume asks the user again.
                if (activity.resumed) {
                    activity.finishWithResult(4);
                }
                break;
            case BiometricPrompt.ERROR_USER_CANCELED:
            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                activity.finishWithResult(3);
                break;
            case BiometricPrompt.ERROR_LOCKOUT:
            case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                // On lockout the system's message is shown in a long toast, kept on the activity,
                // before finishing with 7.
                activity.toast = Toast.makeText(activity.activity, errString, Toast.LENGTH_LONG);
                activity.toast.show();
                activity.finishWithResult(7);
                break;
            // Any other error code, such as a timeout or missing hardware, counts as failed (2).
            default:
                activity.finishWithResult(2);
        }
    }

    @Override
    public void onAuthenticationFailed() {
        // A finger that did not match; the prompt stays for another try.
        activity.retryCount++;
    }
}
