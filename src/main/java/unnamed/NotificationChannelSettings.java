package unnamed;

/**
 * The channel a push notification is posted on, as NotificationManagerProvider reads it.
 */
public final class NotificationChannelSettings {
    /**
     * channelId and channelName become the NotificationChannel on API 26 and newer.
     */
    public String channelId;
    public String channelName;
    public String groupKey;
}
