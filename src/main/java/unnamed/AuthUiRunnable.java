/*
 * Runs on the UI thread to build the fingerprint request and add its dialog as a fragment. The
 * handler passed in receives the messages of both the dialog and the request.
 */
package unnamed;

import android.app.FragmentTransaction;
import android.os.Handler;

import com.oracle.ofsc.mobile.biometricid.BiometricId;

/**
 * retrieveCredentials before API 28, on the UI thread: shows the fingerprint dialog for the stored
 * password; nothing stored sends what=2.
 */
public final class AuthUiRunnable implements Runnable {
    public final BiometricId plugin;
    public final Handler handler;
    public final String instanceName;
    public final String userLogin;

    public AuthUiRunnable(BiometricId plugin, Handler handler, String instanceName, String userLogin) {
        this.plugin = plugin;
        this.handler = handler;
        this.instanceName = instanceName;
        this.userLogin = userLogin;
    }

    @Override
    public void run() {
        try {
            AuthRequest request = new AuthRequest(plugin.cordova.getActivity(), handler, instanceName, userLogin);
            // Status 2 marks that a key is already stored, since this is the read path.
            AuthDialogFragment dialog = new AuthDialogFragment(2, handler, request);
            FragmentTransaction transaction = plugin.cordova.getActivity().getFragmentManager().beginTransaction();
            transaction.add(dialog, "FingeprintAuthUiTag");
            // commitAllowingStateLoss lets the dialog be added even after the activity state was
            // saved.
            transaction.commitAllowingStateLoss();
        } catch (BiometricException e) {
            PluginUtils.logError("AuthUiRunnable : " + e.getLocalizedMessage());
            // The AuthRequest constructor throws when the stored password or the key is missing;
            // sending 2 gives the page the failure reply.
            handler.sendEmptyMessage(2);
        }
    }
}
