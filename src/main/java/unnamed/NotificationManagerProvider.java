package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Gives the notification manager with the settings' channel in place (API 26 and newer).
 */
public final class NotificationManagerProvider {
    public final Context context;
    public final NotificationChannelSettings settings;

    public NotificationManagerProvider(Context context, NotificationChannelSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    /**
     * Null when the system gives no notification manager. The group key is the notifications'
     * own group, not a channel setting.
     */
    public NotificationManager getNotificationManager() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating a channel whose id already exists adds no
        // second channel, so calling this every time is harmless.
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(settings.channelId, settings.channelName,
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        return manager;
    }
}
