/*
 * Receives install-state changes of a flexible app update registered with Mobile's
 * appUpdateManager. A finished download triggers completeUpdate, and a finished install
 * unregisters this listener and reports success through Mobile's static updateCallback. A failure
 * or cancellation goes to Mobile.failUpdate with the status number, and all other states are
 * ignored.
 */
package unnamed;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.oracle.ofsc.mobile.Mobile;

/**
 * Follows a flexible in-app update: installs it once downloaded, then answers Mobile's update
 * callback with the outcome.
 */
public final class InstallListener implements InstallStateUpdatedListener {

    public final Mobile plugin;

    public InstallListener(Mobile plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onStateUpdate(InstallState state) {
        switch (state.installStatus()) {
            case InstallStatus.DOWNLOADED:
                plugin.appUpdateManager.completeUpdate();
                break;
            case InstallStatus.INSTALLED:
                // Unregistering before answering means no later state reaches this listener after
                // success is reported.
                plugin.appUpdateManager.unregisterListener(this);
                Mobile.updateCallback.success("Update installed");
                break;
            case InstallStatus.FAILED:
            case InstallStatus.CANCELED:
                plugin.failUpdate("Install status: " + state.installStatus());
                break;
            default:
                break;
        }
    }
}
