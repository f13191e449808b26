// Stand-in for Play Core's in-app update manager: the Play Store app it talks to is absent here.
// It answers "no update available" until a test calls offerUpdate(true); an offered flexible update is
// then downloaded and installed at once, its install states reported to the registered listeners.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class AppUpdateManager {

    private static boolean updateOffered = false;

    private final List<InstallStateUpdatedListener> listeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Test hook: from now on the store offers (true) or does not offer (false) an update. */
    public static void offerUpdate(boolean offered) {
        updateOffered = offered;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        int availability = updateOffered ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE;
        return new Task<>(new AppUpdateInfo(availability), null);
    }

    public void registerListener(InstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(InstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo info, int updateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (!info.isUpdateTypeAllowed(updateType)) {
            return false;
        }
        // No store dialog opens and activity and requestCode go unused, unlike the real flow.
        report(InstallStatus.DOWNLOADING);
        report(InstallStatus.DOWNLOADED);
        return true;
    }

    public Task<Void> completeUpdate() {
        // The app is not restarted here, unlike the real completeUpdate.
        report(InstallStatus.INSTALLING);
        report(InstallStatus.INSTALLED);
        updateOffered = false;
        return new Task<>(null, null);
    }

    private void report(int status) {
        main.post(() -> {
            for (InstallStateUpdatedListener listener : new ArrayList<>(listeners)) {
                listener.onStateUpdate(new InstallState(status));
            }
        });
    }
}
