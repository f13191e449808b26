/*
 * When run, starts the held Intent as a foreground service with the RouteActivationTask's context
 * through ContextCompat.startForegroundService. That helper calls startForegroundService on API 26
 * and later and startService below that.
 */
package unnamed;

import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.oracle.geolocation.workManager.RouteActivationTask;

public final class ServiceStarter implements Runnable {
    public final int code;
    public final RouteActivationTask task;
    public final Intent intent;

    @Override
    public final void run() {
            switch (code) {
                case 0:
                    ContextCompat.startForegroundService(task.context, intent);
                    break;
                default:
                    ContextCompat.startForegroundService(task.context, intent);
                    break;
            }
    }

    public ServiceStarter(RouteActivationTask task, Intent intent, int code) {
        this.code = code;
        this.task = task;
        this.intent = intent;
    }

}
