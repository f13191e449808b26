/*
 * On a tap broadcast, reads the first stored notification data and hands it to the notification's
 * registered tap callback as an OK result. If the MobileNotification has no store yet, one is
 * created here from the app context.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oracle.ofsc.notification.legacy.MobileNotification;

import org.apache.cordova.PluginResult;

/**
 * Local callback for notification tap action
 */
public final class NotificationReceiver extends BroadcastReceiver {

    public final MobileNotification notification;

    public NotificationReceiver(MobileNotification mobileNotification){
        super();
        this.notification = mobileNotification;
    }

    @Override
    public final void onReceive(Context ctx, Intent intent) {

        if (this.notification.store == null) {
            this.notification.store = new NotificationDatabase(this.notification.cordova.getActivity().getApplicationContext());
        }

        String data = this.notification.store.getFirstNotificationData();

        if (this.notification.localTapCallback != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, data);
            // Keeping the callback lets the same callback receive later taps. With no callback
            // set, the data is read but not sent.
            result.setKeepCallback(true);
            this.notification.localTapCallback.sendPluginResult(result);
        }
    }
}
