/*
 * Cordova plugin that routes five JavaScript actions (availability, credential check, save,
 * retrieve and delete) for fingerprint-protected credentials. When PluginUtils.isApi28OrLater
 * holds, save and retrieve start BiometricAuthentication for a result, and onActivityResult turns
 * its "biometric_auth_key" code into success, cancel, password or failure on the stored callback.
 * Otherwise they use a fingerprint dialog fragment or a UI runnable that reports through a
 * Handler, and delete and the older credential check run on the Cordova thread pool. execute
 * overwrites the callback, context, args and credential store on each call, so activity results
 * are sent to the most recent caller.
 */
package com.oracle.ofsc.mobile.biometricid;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.widget.Toast;

import androidx.biometric.BiometricManager;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AuthDialogFragment;
import unnamed.AuthRequest;
import unnamed.AuthResultCallback;
import unnamed.AuthUiRunnable;
import unnamed.BiometricException;
import unnamed.CheckCredentialsTask;
import unnamed.CredentialStore;
import unnamed.DeleteCredentialsTask;
import unnamed.FingerprintAuthRequest;
import unnamed.KeyInvalidatedException;
import unnamed.PluginUtils;
import unnamed.PointsDbManager;

public class BiometricId extends CordovaPlugin {
    public CallbackContext callbackContext;
    public Context context;
    public CordovaArgs pluginArgs;
    public CredentialStore credentialStore;
    /**
     * Set by the hasCredentials branch from item2 and item1; decodeFingerprintPassword and
     * getCipher read them, so they must be set before either runs.
     */
    public String ciphertext;
    public String ivBase64;
    /**
     * Remembered by save and retrieve (request codes 1 and 2) so that onActivityResult can
     * relaunch the same mode with the confirmation dialog after a result that was not OK.
     */
    public String pendingAction = null;
    public int pendingRequestCode = 0;

    /**
     * Trims the argument. A null entry, a JSON read error, or text that is empty after trimming
     * each becomes a BiometricException, which execute turns into a callback error. For example, "
     * " trims to "" and yields "Argument with given index is empty".
     */
    public static String getStringArg(CordovaArgs args, int index) throws BiometricException {
        final String result;
        if (args.isNull(index))
            throw new BiometricException("Argument with given index is not set", 0);
        try {
            result = args.getString(index).trim();
        } catch (JSONException e) {
            e.getMessage();
            throw new BiometricException("Unexpected error during getting argument", 0);
        }
        if (result.isEmpty())
            throw new BiometricException("Argument with given index is empty", 0);
        return result;
    }

    @Override
    public final boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        this.context = cordova.getContext();
        this.pluginArgs = args;
        this.credentialStore = new CredentialStore(this.context);

        try {
            if (action == null) {
                callbackContext.error("Given action is null");
                return false;
            }
            // Local codes used only to route the second switch.
            final int TASK_IS_AVAILABLE = 0;
            final int TASK_HAS_CREDENTIALS = 1;
            final int TASK_SAVE_CREDENTIALS = 2;
            final int TASK_RETRIEVE_CREDENTIALS = 3;
            final int TASK_DELETE_CREDENTIALS = 4;
            int task;
            switch (action) {
                case "isAvailable":
                    task = TASK_IS_AVAILABLE;
                    break;
                case "hasCredentials":
                    task = TASK_HAS_CREDENTIALS;
                    break;
                case "saveCredentials":
                    task = TASK_SAVE_CREDENTIALS;
                    break;
                case "retrieveCredentials":
                    task = TASK_RETRIEVE_CREDENTIALS;
                    break;
                case "deleteCredentials":
                    task = TASK_DELETE_CREDENTIALS;
                    break;
                default:
                    task = -1;
            }
            switch (task) {
                case TASK_IS_AVAILABLE:
                    // Only the two hardware codes count as unavailable, so
                    // BIOMETRIC_ERROR_NONE_ENROLLED is still reported as available. A null context
                    // falls through to the older hardware check.
                    if (PluginUtils.isApi28OrLater() && context != null) {
                        int canAuthenticate = BiometricManager.from(context).canAuthenticate();
                        boolean isAvailable = !(canAuthenticate == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE
                            || canAuthenticate == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE);
                        sendAvailability(callbackContext, isAvailable);
                    } else {
                        sendAvailability(callbackContext, getHardwareDetector().hasFingerprint());
                    }
                    break;
                case TASK_HAS_CREDENTIALS:
                    if (PluginUtils.isApi28OrLater()) {
                        String alias = PluginUtils.getKeyAlias(context, args);
                        if (alias != null) {
                            HashMap<String, String> credentials = credentialStore.readCredentials(alias);
                            ivBase64 = credentials.get("item1");
                            ciphertext = credentials.get("item2");
                            // A non-null ciphertext without "]" is not in the salt]iv]ciphertext
                            // layout, so it is decrypted with the keystore key and stored again. A
                            // null or delimited value only has its presence checked, and null
                            // produces the failure error.
                            if (ciphertext != null && !ciphertext.contains("]")) {
                                decodeFingerprintPassword(alias, args);
                            } else {
                                checkHasCredentials(alias, callbackContext);
                            }
                        } else {
                            callbackContext.error("Authentication by fingerprint is failed");
                        }
                    } else {
                        // Before API 28, the check runs off the UI thread with instance name and
                        // login taken from arguments 0 and 1.
                        if (callbackContext != null) {
                            String iName = getStringArg(args, 0);
                            String uLogin = getStringArg(args, 1);
                            cordova.getThreadPool().execute(new CheckCredentialsTask(this, iName, uLogin, callbackContext));
                        }
                    }
                    break;
                case TASK_SAVE_CREDENTIALS:
                    if (PluginUtils.isApi28OrLater()) {
                        // Pending state is recorded before the launch so that a relaunch from
                        // onActivityResult reuses this mode and request code.
                        pendingAction = "save_biometric";
                        pendingRequestCode = 1;
                        invokeBiometricPrompt(args, "save_biometric", 1, false);
                    } else {
                        startFingerprintAuth(args, callbackContext);
                    }
                    break;
                case TASK_RETRIEVE_CREDENTIALS:
                    if (PluginUtils.isApi28OrLater()) {
                        pendingAction = "retrieve_biometric";
                        pendingRequestCode = 2;
                        invokeBiometricPrompt(args, "retrieve_biometric", 2, false);
                    } else if (callbackContext != null) {
                        if (!getHardwareDetector().hasFingerprint()) {
                            callbackContext.error("Required hardware is absent");
                        } else {
                            String iName = getStringArg(args, 0);
                            String uLogin = getStringArg(args, 1);
                            // Messages posted to this handler are turned into the JavaScript
                            // result by AuthResultCallback, which gets the args and callback.
                            Handler handler = new Handler(new AuthResultCallback(this, args, callbackContext));
                            cordova.getActivity().runOnUiThread(new AuthUiRunnable(this, handler, iName, uLogin));
                        }
                    }
                    break;
                case TASK_DELETE_CREDENTIALS:
                    // Deletion follows the same path on every API level.
                    if (callbackContext != null) {
                        String iName = getStringArg(args, 0);
                        String uLogin = getStringArg(args, 1);
                        cordova.getThreadPool().execute(new DeleteCredentialsTask(this, iName, uLogin, callbackContext));
                    } else {
                        PluginUtils.logError("doDeleteCredentials - callbackContext is null");
                    }
                    break;
                default:
                    callbackContext.error("Given action is unknown");
                    return false;
            }
        } catch (BiometricException exception) {
            callbackContext.error(exception.getMessage());
            return true;
        }
        // Action has been executed successfully
        return true;
    }

    // Build the authentication prompt
    public final void invokeBiometricPrompt(CordovaArgs args, String mode, int requestCode, boolean showAlert) {
        // Only the "none enrolled" answer is rejected; any other canAuthenticate result, including
        // the hardware error codes, still launches the activity. Argument 2, the password, is read
        // only in save mode.
        try {
            BiometricManager manager = BiometricManager.from(context);
            // 11: no biometric enrolled
            if (manager.canAuthenticate() != BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                String iName = getStringArg(args, 0);
                String uLogin = getStringArg(args, 1);
                Intent intent = new Intent(context, BiometricAuthentication.class);
                intent.putExtra("fingerprint_authentication_mode", mode);
                intent.putExtra("instance_name", iName);
                intent.putExtra("user_login", uLogin);
                if (mode.equals("save_biometric")) {
                    String uPassword = getStringArg(args, 2);
                    intent.putExtra("user_password", uPassword);
                }
                if (showAlert) {
                    intent.putExtra("show_alert", "true");
                }
                // When an instance is already running, no activity is started, so this call gets
                // no activity result of its own.
                if (!BiometricAuthentication.isRunning) {
                    cordova.startActivityForResult(this, intent, requestCode);
                }
            } else {
                Toast.makeText(context, context.getString(PluginUtils.getStringResourceId(context, "fingerprint_dialog_msg_enrolled_fingerprint_required")),
                        Toast.LENGTH_LONG).show();

                if (callbackContext != null) {
                    callbackContext.error("Required hardware is absent");
                }
            }
        } catch (BiometricException exception) {
            callbackContext.error(exception.getMessage());
        } catch (StackOverflowError exception) {
            PluginUtils.logError("invokeBiometricPrompt StackOverflowError : " + exception.getLocalizedMessage());
            sendAuthFailure(callbackContext);
        } catch (Exception exception) {
            PluginUtils.logError("invokeBiometricPrompt Exception : " + exception.getLocalizedMessage());
            sendAuthFailure(callbackContext);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A request code of 0 together with result code 0 (RESULT_CANCELED) is ignored; every
        // other pair is handled below, and super is always called afterwards.
        if (requestCode != 0 || resultCode != 0) {
            if ((requestCode == 1 ||
                requestCode == 2 ||
                requestCode == 3) &&
                resultCode == Activity.RESULT_OK) {
                // Codes from BiometricAuthentication: 1 success, 2 failure, 3, 4 and 7 canceled, 5
                // password object, 6 the "has_credentials" boolean. A missing extra defaults to 0
                // and falls to the failure case.
                int taskCode = data.getIntExtra("biometric_auth_key", 0);
                switch (taskCode) {
                    case 1:
                        if (callbackContext != null) {
                            callbackContext.success();
                        }
                        break;
                    case 2:
                        sendAuthFailure(callbackContext);
                        break;
                    case 3:
                    case 4:
                    case 7:
                        if (callbackContext != null) {
                            callbackContext.error("Authentication by fingerprint is canceled");
                        }
                        break;
                    case 5:
                        String userPassword = data.getStringExtra("user_password");
                        try {
                            JSONObject result = new JSONObject();
                            result.put("userPassword", userPassword);
                            if (callbackContext != null) {
                                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
                            }
                        } catch (JSONException exception) {
                            sendAuthFailure(callbackContext);
                        }
                        break;
                    case 6:
                        boolean hasCredentials = data.getBooleanExtra("has_credentials", false);
                        if (callbackContext != null) {
                            if (hasCredentials) {
                                PluginResult result = new PluginResult(PluginResult.Status.OK, true);
                                callbackContext.sendPluginResult(result);
                            } else {
                                callbackContext.error("Authentication by fingerprint is failed");
                            }
                        }
                        break;
                    default:
                        sendAuthFailure(callbackContext);
                        break;
                }

            } else {
                // A result that is not OK, or an unexpected request code, relaunches the pending
                // save or retrieve with show_alert on API 28 and later. For example, request 2
                // with RESULT_CANCELED and pendingAction "retrieve_biometric" reopens the activity
                // on its confirmation dialog.
                if (pendingAction != null && (pendingRequestCode == 1 ||
                    pendingRequestCode == 2 ||
                    pendingRequestCode == 3)) {
                    if (!PluginUtils.isApi28OrLater()) {
                        Toast.makeText(context, context.getString(PluginUtils.getStringResourceId(context,
                            "fingerprint_dialog_msg_enrolled_fingerprint_required")),
                            Toast.LENGTH_LONG).show();

                        if (callbackContext != null) {
                            callbackContext.error("Required hardware is absent");
                        }
                    } else {
                        try {
                            invokeBiometricPrompt(pluginArgs, pendingAction, pendingRequestCode, true);
                        } catch (Exception exception) {
                            exception.getMessage();
                            sendAuthFailure(callbackContext);
                        }
                    }
                } else {
                    sendAuthFailure(callbackContext);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Errors are logged and answered as an authentication failure.
     */
    public final void decodeFingerprintPassword(String alias, CordovaArgs args) {
        // Decodes the ciphertext with Base64.DEFAULT, decrypts it with the keystore cipher, and
        // turns the bytes into text using the platform default charset. It then stores the
        // password again in the delimited format and reports presence through checkHasCredentials.
        try {
            Cipher cipher = getCipher(alias);
            final byte[] encodedBytes = Base64.decode(ciphertext, Base64.DEFAULT);
            final byte[] decryptedBytes = cipher.doFinal(encodedBytes);
            final String password = new String(decryptedBytes);
            // save credentials and password
            PluginUtils.storeEncrypted(context, args, password);
            checkHasCredentials(alias, callbackContext);
        } catch (IllegalStateException | IllegalBlockSizeException | NoSuchPaddingException | NoSuchAlgorithmException
            | BadPaddingException exception) {
            PluginUtils.logError("decodeFingerPrintPassword : " + exception.getLocalizedMessage());
            sendAuthFailure(callbackContext);
        } catch (Exception exception) {
            PluginUtils.logError("decodeFingerPrintPassword : " + exception.getLocalizedMessage());
            sendAuthFailure(callbackContext);
        }
    }

    /**
     * A new detector is built on each call, bound to the Cordova activity; the older code paths
     * use it only to ask whether a fingerprint is present.
     */
    public final PointsDbManager getHardwareDetector() {
        return new PointsDbManager(cordova.getActivity());
    }

    /**
     * AES/CBC/PKCS7 decryption, with the IV decoded from ivBase64 without line wrapping.
     * KeyPermanentlyInvalidatedException extends InvalidKeyException, so it must be caught before
     * the broader catch; it maps to KeyInvalidatedException, while key-loading and init failures
     * map to BiometricException.
     */
    public final Cipher getCipher(String alias) throws NoSuchAlgorithmException, NoSuchPaddingException, BiometricException {
        Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/"
            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(Base64.decode(ivBase64, Base64.NO_WRAP));
            try {
                cipher.init(Cipher.DECRYPT_MODE, getSecretKey(alias), ivSpec);
            } catch (KeyStoreException | BiometricException | UnrecoverableKeyException exception) {
                PluginUtils.logError("getCipher cipher.init : " + exception.getLocalizedMessage());
                throw new BiometricException("Unable to load the Key for decryption", exception);
            }
        } catch (KeyPermanentlyInvalidatedException exception) {
            throw new KeyInvalidatedException(exception);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | UnsupportedOperationException exception) {
            throw new BiometricException("Unable to init the Cipher for decryption with a generated Key and IV", exception);
        }
        return cipher;
    }

    /**
     * Loads the AndroidKeyStore with no parameters and reads the entry with no password.
     * KeyStore.getKey returns null when the alias has no entry, and the cipher init then fails.
     */
    public static SecretKey getSecretKey(String alias) throws KeyStoreException, NoSuchAlgorithmException,
        UnrecoverableKeyException, BiometricException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        try {
            keyStore.load(null);
        } catch (IllegalArgumentException | IOException | CertificateException | NoSuchAlgorithmException exception) {
            throw new BiometricException("Failed to load the KeyStore", exception);
        }
        return (SecretKey) keyStore.getKey(alias, null);
    }

    /**
     * Credentials count as present only when item2 is non-null and non-empty; for example, a
     * stored "" is reported as the failure error.
     */
    public final void checkHasCredentials(String alias, CallbackContext cb) throws BiometricException {
        HashMap<String, String> credentials = credentialStore.readCredentials(alias);
        String storedCiphertext = credentials.get("item2");
        boolean hasCredentials = !(storedCiphertext == null || storedCiphertext.equals(""));

        if (cb != null) {
            if (hasCredentials) {
                PluginResult result = new PluginResult(PluginResult.Status.OK, true);
                cb.sendPluginResult(result);
            } else {
                cb.error("Authentication by fingerprint is failed");
            }
        }
    }

    /**
     * The JSON always has the same shape: byFace and byDeviceCode are fixed at false, and only
     * byFingerprint varies.
     */
    public static void sendAvailability(CallbackContext callbackContext, boolean isAvailable) throws BiometricException {
        if (callbackContext != null) {
            JSONObject result;
            try {
                result = new JSONObject();
                result.put("byFace", false);
                result.put("byFingerprint", isAvailable);
                result.put("byDeviceCode", false);
            } catch (JSONException e) {
                e.getMessage();
                throw new BiometricException("Unable to format JSON with result", 0);
            }
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    /**
     * Single failure message shared by every error path that has no more specific text.
     */
    public static void sendAuthFailure(CallbackContext cb) {
        if (cb != null) {
            cb.error("Authentication by fingerprint is failed");
        }
    }

    /**
     * Save path before API 28: arguments 0 to 2 are read, then a dialog fragment is added on the
     * UI thread. Handler message 1 means success, 3 canceled and 2 failure; any other message is
     * left unhandled.
     */
    public final void startFingerprintAuth(CordovaArgs args, CallbackContext cb) throws BiometricException {
        if (cb != null) {
            if (!getHardwareDetector().hasFingerprint()) {
                cb.error("Required hardware is absent");
            } else {
                final String iName = getStringArg(args, 0);
                final String uLogin = getStringArg(args, 1);
                final String uPassword = getStringArg(args, 2);
                final Handler.Callback handlerCallback = new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        switch (msg.what) {
                            case 1:
                                if (cb != null) {
                                    cb.success();
                                }
                                return true;
                            case 3:
                                if (cb != null) {
                                    cb.error("Authentication by fingerprint is canceled");
                                }
                                return true;
                            case 2:
                                sendAuthFailure(cb);
                                return true;
                            default:
                                return false;
                        }
                    }
                };
                final Handler handler = new Handler(handlerCallback);
                // Authentication will take place on the main thread.
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AuthRequest request = new FingerprintAuthRequest(cordova.getActivity(), handler, iName, uLogin, uPassword);
                            CredentialStore store = request.credentialStore;
                            String key = request.accountKey;
                            // Status 2 when preferences already hold an entry for the account key,
                            // otherwise 1; the value is passed unchanged to the dialog fragment.
                            int authStatus = store.preferences.contains(key) ? 2 : 1;
                            AuthDialogFragment dialog = new AuthDialogFragment(authStatus, request.handler, request);
                            FragmentTransaction fragmentTransaction = cordova.getActivity().getFragmentManager().beginTransaction();
                            fragmentTransaction.add(dialog, "FingeprintAuthUiTag");
                            // Committing with possible state loss lets the fragment be added even
                            // after the activity has saved its state.
                            fragmentTransaction.commitAllowingStateLoss();
                        } catch (BiometricException exception) {
                            // A failure while building the request is reported as message 2, the
                            // failure case.
                            handler.sendEmptyMessage(2);
                        }
                    }
                });
            }
        }
    }

    /**
     * Reads "userPassword" from the handler bundle; on API 28 and later it also stores the
     * password through PluginUtils.storeEncrypted before returning it as the JSON field
     * "userPassword".
     */
    public static JSONObject passwordResult(BiometricId plugin, Bundle data, CordovaArgs args) throws BiometricException {
        String password = data.getString("userPassword");
        if (PluginUtils.isApi28OrLater()) {
            // save credentials and password
            PluginUtils.storeEncrypted(plugin.context, args, password);
        }
        try {
            JSONObject result = new JSONObject();
            result.put("userPassword", password);
            return result;
        } catch (JSONException exception) {
            PluginUtils.logError("BiometricID Plugin deriveKey() exception: " + exception.getLocalizedMessage());
            exception.getMessage();
            throw new BiometricException("Unable to format JSON with result", 0);
        }
    }
}
