/*
 * Starts the gatherer service, the sender service or both from a WorkManager job, chosen by the
 * SERVICE_TYPE string in the work input. "GeoLocationService" starts both, while "GathererService"
 * or "SenderService" starts only that one. On Android O and later, each start is posted as a
 * ServiceStarter to the looper of its own background HandlerThread; older versions call
 * startService directly. The job reports success without waiting for either service.
 */
package com.oracle.geolocation.workManager;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.oracle.geolocation.GathererService;
import com.oracle.geolocation.SenderService;

import unnamed.ServiceStarter;

/**
 * Worker that starts the gatherer and/or sender service depending on the requested service type.
 */
public class RouteActivationTask extends Worker {

    public final Context context;
    public final String serviceType;
    public HandlerThread gathererThread;
    public HandlerThread senderThread;

    public RouteActivationTask(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        // The key is read once, at construction, and doWork calls equals on the value, so the work
        // input must carry this key.
        this.serviceType = workerParams.getInputData().getString("SERVICE_TYPE");
    }

    @Override
    public final ListenableWorker.Result doWork() {

        if (serviceType.equals("GeoLocationService") || serviceType.equals("GathererService")) {
            gathererThread = new HandlerThread("work_name_gatherer", Process.THREAD_PRIORITY_BACKGROUND);
            gathererThread.start();
            Intent intent = new Intent(context, GathererService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Handler handler = new Handler(gathererThread.getLooper());
                ServiceStarter serviceStarter = new ServiceStarter(this, intent, 0);
                handler.post(serviceStarter);
            } else {
                context.startService(intent);

            }
            // Quits once the posted start has run.
            gathererThread.quitSafely();
        }

        if (serviceType.equals("GeoLocationService") || serviceType.equals("SenderService")) {
            senderThread = new HandlerThread("work_name_sender", Process.THREAD_PRIORITY_BACKGROUND);
            senderThread.start();
            Intent intent = new Intent(context, SenderService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Handler handler = new Handler(senderThread.getLooper());
                ServiceStarter serviceStarter = new ServiceStarter(this, intent, 1);
                handler.post(serviceStarter);
            } else {
                context.startService(intent);
            }
            senderThread.quitSafely();
        }

        // Success is returned as soon as each start is queued or issued, so nothing that happens
        // later inside ServiceStarter changes the job's result.
        return ListenableWorker.Result.success();
    }

    @Override
    public final void onStopped() {
        // onStopped can arrive while a thread is still draining its queue; quitSafely still lets
        // queued starts run. The null checks cover a service type that never created that thread.
        if (gathererThread != null && gathererThread.isAlive()) {
            gathererThread.quitSafely();
        }
        if (senderThread != null && senderThread.isAlive()) {
            senderThread.quitSafely();
        }
    }
}
