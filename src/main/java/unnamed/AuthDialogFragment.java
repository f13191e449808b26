/*
 * Shows an alert dialog with only a cancel button while it listens for a fingerprint with the
 * request's prepared cipher. Listening starts in each onResume with a new cancellation signal and
 * stops in onPause. Leaving the screen ends the sensor session, and coming back starts another. A
 * match runs the request's onAuthenticated, which posts its own result. Failures and cancels are
 * posted by this class through finish.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

/**
 * The fingerprint dialog before API 28: listens to the sensor while shown, runs the request when
 * the finger matched, and tells the handler what=1 done, 2 failed, 3 canceled. Status: 1 for a
 * first save, 2 when a key is already stored.
 */
public final class AuthDialogFragment extends DialogFragment {
    public final int status;
    public final Handler handler;
    public final AuthRequest request;
    /**
     * Replaced on each onResume; onPause cancels the current one.
     */
    public CancellationSignal cancellationSignal;

    public AuthDialogFragment(int status, Handler handler, AuthRequest request) {
        this.status = status;
        this.handler = handler;
        this.request = request;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Strings are looked up by name through PluginUtils; the single button is cancel, which
        // reports code 3.
        return new AlertDialog.Builder(getActivity())
                .setTitle(PluginUtils.getStringResourceId(getActivity(), "fingerprint_dialog_title"))
                .setMessage(PluginUtils.getStringResourceId(getActivity(), "fingerprint_dialog_description_save"))
                .setNegativeButton(PluginUtils.getStringResourceId(getActivity(), "fingerprint_dialog_btn_cancel"),
                        (dialog, which) -> finish(3))
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The back key and a touch outside the dialog also report code 3.
        finish(3);
    }

    @Override
    public void onResume() {
        super.onResume();
        cancellationSignal = new CancellationSignal();
        // The cipher in the CryptoObject ties the sensor match to the key store key that the
        // request prepared.
        FingerprintManagerCompat.from(getActivity()).authenticate(new FingerprintManagerCompat.CryptoObject(request.keyEntry.cipher),
                0, cancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                        try {
                            request.onAuthenticated();
                            // No message is sent on success; onAuthenticated has already posted
                            // the result.
                            dismissAllowingStateLoss();
                        } catch (BiometricException e) {
                            PluginUtils.logError("AuthDialogFragment : " + e.getLocalizedMessage());
                            // A decryption failure after a good match is reported as a failure,
                            // code 2.
                            finish(2);
                        }
                    }

                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        // Canceled here, when the dialog left the screen.
                        if (errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                            finish(2);
                        }
                    }
                }, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the sensor while the dialog is off screen; the cancel error this causes is not
        // passed on.
        cancellationSignal.cancel();
    }

    private void finish(int what) {
        // The message goes out before the dialog is dismissed; dismissAllowingStateLoss avoids an
        // exception when the state is already saved.
        handler.sendEmptyMessage(what);
        dismissAllowingStateLoss();
    }
}
