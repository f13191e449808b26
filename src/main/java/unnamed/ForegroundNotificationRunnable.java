package unnamed;

import android.app.Notification;

import androidx.work.impl.foreground.SystemForegroundService;

/**
 * Calls notify on service.f with the id and notification captured at construction.
 */
public final class ForegroundNotificationRunnable implements Runnable {
    public final SystemForegroundService service;
    public final int id;
    public final Notification notification;

    public ForegroundNotificationRunnable(SystemForegroundService systemForegroundService, int i, Notification notification) {
        this.service = systemForegroundService;
        this.id = i;
        this.notification = notification;
    }

    @Override
    public final void run() {
        this.service.f.notify(this.id, this.notification);
    }
}
