/*
 * Tests the BiometricId plugin, which stores a password per pair of names in the KeyRegistry
 * shared preferences and guards saving and reading it with a biometric prompt. Each entry is keyed
 * by the two arguments joined with a dot, and its item2 field holds the encrypted value. Tests
 * drive the prompt through host.biometric and Robolectric's biometric, fingerprint and toast
 * shadows, then check the callback and the stored JSON. deleteCredentials, and hasCredentials on
 * the pre-28 path, finish on Cordova's thread pool and are waited on with pooled. Migration of
 * older entries and the fingerprint dialog used below SDK 28 are covered too.
 */
package com.oracle.ofsc.mobile.biometricid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.oracle.ofsc.AppHost;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import unnamed.KeyEntry;

@RunWith(RobolectricTestRunner.class)
public class BiometricIdTest {
    /**
     * The two naming arguments; SAVE adds the password as a third.
     */
    private static final String USER = "[\"inst\",\"john\"]";
    private static final String SAVE = "[\"inst\",\"john\",\"s3cret\"]";
    /**
     * Shared by several distinct failures: a hard prompt error, retrieving or checking when
     * nothing is stored, and an undecryptable entry.
     */
    private static final String FAILED = "Authentication by fingerprint is failed";

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().start(null);
    }

    private AppHost.Callback exec(String action, String args) throws Exception {
        return host.exec("BiometricId", action, args, 0);
    }

    /** For the actions that run on Cordova's thread pool. */
    private AppHost.Callback pooled(String action, String args) throws Exception {
        return host.await(exec(action, args));
    }

    /**
     * Passes the answer to the prompt, for example "ok", "cancel" or "fail", and then runs the
     * queued main-thread work so the plugin's reply reaches the callback.
     */
    private AppHost.Callback answer(AppHost.Callback callback, String answer) throws Exception {
        host.biometric(answer);
        host.settle(0);
        return callback;
    }

    private SharedPreferences registry() {
        return host.app.getSharedPreferences("com.oracle.ofsc.mobile.biometricid.KeyRegistry", Context.MODE_PRIVATE);
    }

    private String item2() throws Exception {
        return new JSONObject(registry().getString("inst.john", null)).getString("item2");
    }

    private static void assertResult(PluginResult.Status status, String message, AppHost.Callback callback) {
        assertEquals(status, callback.last().status);
        assertEquals(message, callback.last().message);
    }

    private ShadowBiometricManager biometricManager() {
        return Shadow.extract(host.app.getSystemService(BiometricManager.class));
    }

    private boolean byFingerprint() throws Exception {
        // isAvailable answers a JSON object, and only its byFingerprint flag is read here.
        return new JSONObject(exec("isAvailable", "[]").last().message).getBoolean("byFingerprint");
    }

    @Test
    public void isAvailableAsTheDeviceReports() throws Exception {
        assertTrue(byFingerprint());
        biometricManager().setCanAuthenticate(false);
        assertFalse(byFingerprint());
    }

    @Test
    public void savesAndRetrievesThroughThePrompt() throws Exception {
        AppHost.Callback save = exec("saveCredentials", SAVE);
        // Saving opens the BiometricAuthentication activity on top and waits for the prompt there.
        assertTrue(host.top() instanceof BiometricAuthentication);
        assertResult(PluginResult.Status.OK, "\"OK\"", answer(save, "ok"));
        // The current format of item2 splits into three parts around ']', while the pre-28 format
        // at the end of this class contains no ']' at all.
        assertEquals(3, item2().split("]").length);
        // The stored value does not contain the password in plain text.
        assertFalse(item2().contains("s3cret"));

        AppHost.Callback retrieve = answer(exec("retrieveCredentials", USER), "ok");
        assertEquals("s3cret", new JSONObject(retrieve.last().message).getString("userPassword"));
        assertResult(PluginResult.Status.OK, "true", exec("hasCredentials", USER));
    }

    @Test
    public void cancelFailureAndNothingStoredAreErrors() throws Exception {
        assertResult(PluginResult.Status.ERROR, "\"Authentication by fingerprint is canceled\"",
                answer(exec("saveCredentials", SAVE), "cancel"));
        AppHost.Callback save = answer(exec("saveCredentials", SAVE), "fail");
        // A single failed match does not end the prompt, so there is no answer until a hard error
        // closes it.
        assertNull(save.last());
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE, "gone");
        host.settle(0);
        assertResult(PluginResult.Status.ERROR, "\"" + FAILED + "\"", save);
        // After the failed save, nothing is left in the registry for these names.
        assertFalse(registry().contains("inst.john"));

        // With nothing stored, retrieving fails even though the prompt succeeds, and
        // hasCredentials fails the same way.
        assertResult(PluginResult.Status.ERROR, "\"" + FAILED + "\"", answer(exec("retrieveCredentials", USER), "ok"));
        assertResult(PluginResult.Status.ERROR, "\"" + FAILED + "\"", exec("hasCredentials", USER));
    }

    @Test
    public void lockoutToastsAndCancels() throws Exception {
        AppHost.Callback save = exec("saveCredentials", SAVE);
        // A lockout is reported as a cancel, and the system's error text is shown as a toast.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        host.settle(0);
        assertResult(PluginResult.Status.ERROR, "\"Authentication by fingerprint is canceled\"", save);
        assertEquals("Too many attempts", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noFingerprintEnrolledIsAnError() throws Exception {
        // With no fingerprint enrolled, saving fails at once with a hardware message and a toast
        // telling the user to enroll one.
        biometricManager().setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        AppHost.Callback save = exec("saveCredentials", SAVE);
        assertResult(PluginResult.Status.ERROR, "\"Required hardware is absent\"", save);
        assertEquals("Enroll a fingerprint in the device settings first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leftPromptAsksToContinue() throws Exception {
        AppHost.Callback save = exec("saveCredentials", SAVE);
        // The positive button resumes the prompt, and a successful match then saves as usual.
        leaveAndAnswerTheAlert(DialogInterface.BUTTON_POSITIVE);
        assertResult(PluginResult.Status.OK, "\"OK\"", answer(save, "ok"));

        AppHost.Callback retrieve = exec("retrieveCredentials", USER);
        leaveAndAnswerTheAlert(DialogInterface.BUTTON_NEGATIVE);
        assertResult(PluginResult.Status.ERROR, "\"Authentication by fingerprint is canceled\"", retrieve);
    }

    /** Back on the prompt: the plugin starts the activity again, which asks whether to continue. */
    private void leaveAndAnswerTheAlert(int button) throws Exception {
        host.top().onBackPressed();
        host.settle(0);
        // The alert is read from the activity's alertDialog field on the restarted activity now on
        // top.
        AlertDialog alert = ((BiometricAuthentication) host.top()).alertDialog;
        assertTrue(alert.isShowing());
        alert.getButton(button).performClick();
        host.settle(0);
    }

    @Test
    public void hasCredentialsMigratesTheKeyStoreFormat() throws Exception {
        // Builds an entry in the older format by hand: a key created in the key store under the
        // entry's name, with item1 holding the IV and item2 the bare ciphertext.
        KeyEntry key = new KeyEntry("inst.john");
        key.createKey();
        key.initEncryptCipher();
        String cipherText = key.encrypt("old-pw");
        registry().edit().putString("inst.john", new JSONObject().put("item1", key.iv).put("item2", cipherText).toString()).commit();

        // hasCredentials rewrites the old entry into the three-part format, and the original
        // password can still be retrieved afterwards.
        assertResult(PluginResult.Status.OK, "true", exec("hasCredentials", USER));
        assertEquals(3, item2().split("]").length);
        AppHost.Callback retrieve = answer(exec("retrieveCredentials", USER), "ok");
        assertEquals("old-pw", new JSONObject(retrieve.last().message).getString("userPassword"));

        // an old-format entry whose key is not in the key store cannot be decrypted
        registry().edit().putString("inst.jane", new JSONObject().put("item1", key.iv).put("item2", cipherText).toString()).commit();
        assertResult(PluginResult.Status.ERROR, "\"" + FAILED + "\"", exec("hasCredentials", "[\"inst\",\"jane\"]"));
    }

    @Test
    public void deletesCredentials() throws Exception {
        answer(exec("saveCredentials", SAVE), "ok");
        // The first delete succeeds; a second one finds no key for these names and fails.
        assertResult(PluginResult.Status.OK, "\"OK\"", pooled("deleteCredentials", USER));
        assertFalse(registry().contains("inst.john"));
        assertResult(PluginResult.Status.ERROR, "\"Required key is absent in KeyRegistry\"", pooled("deleteCredentials", USER));
    }

    @Test
    public void missingOrBlankArgumentsAreRejected() throws Exception {
        // A missing second argument, a second argument of only spaces, a missing password and an
        // unknown action are each refused without opening the prompt.
        assertResult(PluginResult.Status.ERROR, "\"Argument with given index is not set\"", exec("hasCredentials", "[\"inst\"]"));
        assertResult(PluginResult.Status.ERROR, "\"Argument with given index is empty\"", pooled("deleteCredentials", "[\"inst\",\"  \"]"));
        assertResult(PluginResult.Status.ERROR, "\"Argument with given index is not set\"", exec("saveCredentials", USER));
        assertResult(PluginResult.Status.ERROR, "\"Given action is unknown\"", exec("forget", USER));
    }

    @Test
    public void fingerprintDialogBeforeApi28() throws Exception {
        // The real SDK level is saved and restored in finally, so later tests do not run under the
        // faked level of 27.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            // Declares a fingerprint sensor with one enrolled fingerprint, so the older
            // FingerprintManager path reports itself available.
            shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
            ShadowFingerprintManager sensor = Shadow.extract(host.app.getSystemService(FingerprintManager.class));
            sensor.setIsHardwareDetected(true);
            sensor.setDefaultFingerprints(1);
            assertTrue(byFingerprint());

            AppHost.Callback save = exec("saveCredentials", SAVE);
            // Drives the FingerprintManager success callback in place of the biometric prompt.
            sensor.authenticationSucceeds();
            host.settle(0);
            assertResult(PluginResult.Status.OK, "\"OK\"", save);
            // Below SDK 28, item2 is stored without any ']' separator.
            assertFalse(item2().contains("]"));
            // On this path hasCredentials answers from the thread pool, so it is waited on.
            assertResult(PluginResult.Status.OK, "true", pooled("hasCredentials", USER));

            AppHost.Callback retrieve = exec("retrieveCredentials", USER);
            sensor.authenticationSucceeds();
            host.settle(0);
            assertEquals("s3cret", new JSONObject(retrieve.last().message).getString("userPassword"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
