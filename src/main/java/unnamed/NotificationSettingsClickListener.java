package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import com.oracle.geolocation.GeoLocation;

/**
 * Opens the app's notification settings for the GeoLocation target. A mismatched target throws
 * ClassCastException on click.
 */
public final class NotificationSettingsClickListener implements DialogInterface.OnClickListener {
    public final Object target;
    public final int kind;

    public NotificationSettingsClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // kind is never compared, so every value takes the default branch.
        switch (this.kind) {
            // Every kind expects a GeoLocation and opens notification settings for the app's own
            // package.
            default:
                GeoLocation geoLocation = (GeoLocation) this.target;
                androidx.appcompat.app.AppCompatActivity activity = geoLocation.activity;
                // NEW_TASK starts settings as its own task. NO_HISTORY and EXCLUDE_FROM_RECENTS
                // keep that task out of the back stack and the recents list.
                Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS).putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                activity.startActivity(intent);
                // The dialog closes only after the settings screen has been started.
                dialog.dismiss();
                return;
        }
    }
}
