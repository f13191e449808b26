/*
 * Checked exception for notification failures; the three-argument form also logs its message as an
 * error event under remote_notification_event when built.
 */
package unnamed;

import android.content.Context;

public final class NotificationException extends Exception {
    public NotificationException(String message) {
        super(message);
    }
    public NotificationException(Context context, String event, String message) {
        super(message);
        EventLogger.logErrorEvent(context,
                "remote_notification_event",
                event, message);
    }
}
