/*
 * Captures a SystemForegroundService, a notification id and a Notification, and when run calls
 * notify on the service's f field with that id and notification. Because it is a Runnable, the
 * call can be queued and executed later.
 */
package unnamed;

import android.app.Notification;

import androidx.work.impl.foreground.SystemForegroundService;

public final class ForegroundNotificationRunnable implements Runnable {
    public final SystemForegroundService service;
    public final int id;
    public final Notification notification;

    public ForegroundNotificationRunnable(SystemForegroundService service, int id, Notification notification) {
        this.service = service;
        this.id = id;
        this.notification = notification;
    }

    @Override
    public final void run() {
        this.service.f.notify(this.id, this.notification);
    }
}
