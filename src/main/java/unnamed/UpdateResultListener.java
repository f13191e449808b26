/*
 * Handles the result of the store's update-info request for the Mobile plugin. On success, an
 * available update that allows the flexible type makes the plugin the activity result receiver and
 * starts the update flow under request code 1200. Any other answer unregisters the plugin's
 * install listener and reports success with "No update available". A failed request, or a flow
 * that fails to start, goes to failUpdate.
 */
package unnamed;

import android.content.IntentSender;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.oracle.ofsc.mobile.Mobile;

/**
 * Answers Mobile.checkForUpdate from the store's update info: an offered update starts the
 * flexible update flow (request code 1200; InstallListener follows it), otherwise the page is told
 * that there is none.
 */
public final class UpdateResultListener implements OnSuccessListener<AppUpdateInfo>, OnFailureListener {

    public final Mobile plugin;

    public UpdateResultListener(Mobile plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onSuccess(AppUpdateInfo info) {
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            try {
                // This is set before the flow starts, so the flow's activity result for 1200
                // reaches the plugin.
                plugin.cordova.setActivityResultCallback(plugin);
                plugin.appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, plugin.cordova.getActivity(), 1200);
            } catch (IntentSender.SendIntentException e) {
                plugin.failUpdate(e.getMessage());
            }
            return;
        }
        plugin.appUpdateManager.unregisterListener(plugin.installListener);
        Mobile.updateCallback.success("No update available");
    }

    @Override
    public void onFailure(Exception e) {
        plugin.failUpdate(e.getMessage());
    }
}
