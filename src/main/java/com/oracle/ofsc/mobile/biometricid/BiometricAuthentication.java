/*
 * Runs an AndroidX biometric prompt for one account and hands the outcome back to the activity
 * that started it, through the result intent. onCreate reads the instance name, login and password
 * from the launching intent, builds the account key from them, and wires a BiometricPrompt to a
 * callback on the main executor. onResume then shows either the prompt or a confirmation dialog.
 * The two finishing paths, finishWithResult and decryptPassword, both set RESULT_OK with an
 * integer under "biometric_auth_key" and clear the static isRunning flag that the launcher checks
 * before starting another instance.
 */
package com.oracle.ofsc.mobile.biometricid;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.BiometricAuthCallback;
import unnamed.BiometricException;
import unnamed.CredentialStore;
import unnamed.DialogClickListener;
import unnamed.PluginUtils;

public class BiometricAuthentication extends FragmentActivity {
    public String authMode = null;
    public String instanceName = null;
    public String userLogin = null;
    public String userPassword = null;
    public BiometricPrompt biometricPrompt;
    public CredentialStore credentialStore;
    /**
     * Reset to 0 on every finishing path; nothing shown here increments it.
     */
    public int retryCount = 0;
    public AlertDialog alertDialog = null;
    public boolean resumed = true;
    /**
     * Set only after authenticate returns; it is checked in onResume to show the dialog instead of
     * a second prompt, and before finishing so a live prompt gets cancelled.
     */
    public boolean promptShowing = false;
    /**
     * Self-reference assigned in onCreate; showFingerprintPrompt uses it for resource lookups, so
     * it is null if that runs before onCreate.
     */
    public BiometricAuthentication activity;
    public BiometricAuthCallback authCallback;
    public Toast toast;
    /**
     * Built in onCreate as instance name, a dot, then login. If the intent had no extras, string
     * concatenation of two nulls gives "null.null".
     */
    public String accountKey;

    /**
     * Static, so it is shared by every instance: true from onCreate until a finish path or
     * onDestroy clears it.
     */
    public static boolean isRunning;

    /**
     * Reads the stored pair for the account key: item1 goes into the shared PluginUtils.iv, and
     * item2 must hold three Base64 fields joined by "]": salt, IV, then ciphertext. Since
     * String.split drops trailing empty strings, "a]b]c" gives 3 fields, while "a]b]" gives only 2
     * and is rejected.
     */
    public static void decryptPassword(BiometricAuthentication activity) throws BiometricException {
        HashMap<String, String> credentials = activity.credentialStore.readCredentials(activity.accountKey);
        PluginUtils.iv = credentials.get("item1");
        String encryptedPassword = credentials.get("item2");
        String password = "";
        if (encryptedPassword.contains("]")) {
            String[] fields = encryptedPassword.split("]");
            if (fields.length != 3) {
                throw new IllegalArgumentException("Invalid encypted text format");
            }
            byte[] salt = Base64.decode(fields[0], Base64.NO_WRAP);
            byte[] iv = Base64.decode(fields[1], Base64.NO_WRAP);
            byte[] cipherBytes = Base64.decode(fields[2], Base64.NO_WRAP);
            SecretKeySpec secretKeySpec = PluginUtils.deriveKey(activity.accountKey, salt);

            // Any cipher failure is logged and rethrown unchecked, so no result is set and the
            // activity is not finished here.
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
                password = new String(cipher.doFinal(cipherBytes), "UTF-8");
            } catch (GeneralSecurityException | UnsupportedEncodingException e) {
                PluginUtils.logError("Biometric Plugin decrypt() exception: " + e.getLocalizedMessage());
                throw new RuntimeException(e);
            } catch (Exception e) {
                PluginUtils.logError("Biometric Plugin decrypt() error: " + e.getLocalizedMessage());
                throw new RuntimeException(e);
            }

            activity.dismissAlertDialog();
            // Once the activity is destroyed the result is skipped, though the dialog was already
            // dismissed above.
            if (!activity.isDestroyed()) {
                if (activity.promptShowing) {
                    activity.biometricPrompt.cancelAuthentication();
                }
                activity.retryCount = 0;
                Intent intent = activity.getIntent();
                // Code 5 is the case BiometricId.onActivityResult decodes as success, returning
                // the decrypted text as "userPassword".
                intent.putExtra("biometric_auth_key", 5);
                intent.putExtra("user_password", password);
                activity.setResult(RESULT_OK, intent);
                isRunning = false;
                activity.finish();
            }
        } else {
            // Without the delimiter, the dialog is closed but the activity stays open; the thrown
            // exception is left to the caller.
            activity.dismissAlertDialog();
            throw new BiometricException("mUserPasswordEncrypted does not contain delimiter");
        }
    }

    /**
     * Shared exit for non-password outcomes. RESULT_OK is used even for errors because the
     * launcher decodes the code only when the result is OK; for example, 3 reaches BiometricId as
     * "canceled".
     */
    public final void finishWithResult(int errorResult) {
        dismissAlertDialog();
        if (!isDestroyed()) {
            if (promptShowing) {
                biometricPrompt.cancelAuthentication();
            }
            retryCount = 0;
            Intent intent = getIntent();
            intent.putExtra("biometric_auth_key", errorResult);
            setResult(RESULT_OK, intent);
            isRunning = false;
            finish();
        }
    }

    /**
     * The reference is cleared only when the dialog was showing; a created but hidden dialog keeps
     * its reference.
     */
    public final void dismissAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Title, description and cancel text are looked up by resource name. With confirmation not
     * required, a passive modality such as face can succeed without an extra tap. Any failure ends
     * the activity with code 3.
     */
    public final void showFingerprintPrompt() {
        try {
            dismissAlertDialog();
            BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
            builder.setDescription(getResources().getString(PluginUtils.getStringResourceId(activity, "fingerprint_dialog_description_save")));
            builder.setTitle(getResources().getString(PluginUtils.getStringResourceId(activity, "fingerprint_dialog_title")));
            builder.setNegativeButtonText(getResources().getString(PluginUtils.getStringResourceId(activity, "fingerprint_dialog_btn_cancel")));
            builder.setConfirmationRequired(false);
            BiometricPrompt.PromptInfo promptInfo = builder.build();
            biometricPrompt.authenticate(promptInfo);
            promptShowing = true;
        } catch (SecurityException exception) {
            exception.getMessage();
            finishWithResult(3);
        } catch (Exception exception) {
            exception.getMessage();
            finishWithResult(3);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning = true;
        activity = this;
        // Without extras, the four fields stay null and the account key becomes "null.null".
        if (getIntent().getExtras() != null) {
            authMode = getIntent().getStringExtra("fingerprint_authentication_mode");
            instanceName = getIntent().getStringExtra("instance_name");
            userLogin = getIntent().getStringExtra("user_login");
            userPassword = getIntent().getStringExtra("user_password");
        }
        credentialStore = new CredentialStore(getApplicationContext());
        accountKey = instanceName + "." + userLogin;
        authCallback = new BiometricAuthCallback(this);
        Executor executor = ContextCompat.getMainExecutor(this);
        biometricPrompt = new BiometricPrompt(this, executor, authCallback);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        isRunning = false;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The dialog is dropped on pause; onResume recreates it when the prompt had already been
        // shown.
        resumed = false;
        dismissAlertDialog();
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        // A prompt that was already launched is never launched again on resume; the user gets the
        // confirmation dialog instead.
        if (promptShowing) {
            showAlertDialog();
        } else {
            // BiometricId sets "show_alert" to "true" when it relaunches this activity after a
            // result that was not OK.
            String showAlert = getIntent().getStringExtra("show_alert");
            if (showAlert != null && showAlert.equals("true")) {
                try {
                    showAlertDialog();
                } catch (Exception exception) {
                    exception.getMessage();
                    finishWithResult(3);
                }
            } else {
                try {
                    showFingerprintPrompt();
                } catch (SecurityException exception) {
                    exception.getMessage();
                    finishWithResult(3);
                } catch (Exception exception) {
                    exception.getMessage();
                    finishWithResult(3);
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so only its two buttons, wired to DialogClickListener with 0
     * and 1, close it; a failure while building or showing it finishes with code 3.
     */
    public final void showAlertDialog() {
        try {
            dismissAlertDialog();
            // theme 4: device default dark
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            alertBuilder.setMessage(getString(PluginUtils.getStringResourceId(this, "fingerprint_user_cancel_message")))
                    .setPositiveButton(PluginUtils.getStringResourceId(this, "fingerprint_user_cancel_proceed"),
                            new DialogClickListener(this, 0))
                    .setNegativeButton(PluginUtils.getStringResourceId(this, "fingerprint_dialog_btn_cancel"),
                            new DialogClickListener(this, 1))
                    .setCancelable(false);

            // create alert dialog
            alertDialog = alertBuilder.create();
            // Prevents a second show of the same dialog.
            if (alertDialog != null && !alertDialog.isShowing()) {
                alertDialog.show();
            }

        } catch (Exception e) {
            finishWithResult(3);
        }
    }
}
