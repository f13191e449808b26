package unnamed;

import java.util.UUID;

/**
 * Process-wide app state: the cached launch URL and the id of the current run.
 */
public final class AppState {

    /**
     * Null until assigned.
     */
    public static String cachedUrl = null;

    public static String runId = null;

    public static void generateRunId() {
        // Each call replaces the id with a new random UUID.
        runId = UUID.randomUUID().toString();
    }

    /**
     * Null until generateRunId has run.
     */
    public static String getRunId() {
        return runId;
    }

    /**
     * The id that log rows carry as "rId": the run id.
     */
    public static String getRequestId() {
        // Always the same value as getRunId.
        return runId;
    }

    /** Custom URI schemes whose links DeepLink hands to the page (MainActivity's intent filters). */
    public static String[] allowedSchemes = {"ofsc"};

    /**
     * The ongoing notification of the geolocation services, on the low-importance channel that
     * GeoLocation creates (made here too when a service starts before the plugin).
     */
    public static android.app.Notification createNotification(android.content.Context context) {
        String channelId = "com.oracle.geolocation.channel.default";
        android.app.NotificationManager manager = context.getSystemService(android.app.NotificationManager.class);
        // getNotificationChannel is only reached on API 26 and up. The channel is created once and
        // reused after that.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(new android.app.NotificationChannel(channelId, "SERVICES CHANNEL",
                    android.app.NotificationManager.IMPORTANCE_LOW));
        }
        // Ongoing, so the user cannot swipe the notification away.
        return new androidx.core.app.NotificationCompat.Builder(context, channelId)
                .setSmallIcon(com.oracle.ofsc.R.drawable.geolocation_notification_icon)
                .setContentTitle(context.getString(com.oracle.ofsc.R.string.geolocation_notification_title))
                .setOngoing(true)
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_LOW)
                .build();
    }
}
