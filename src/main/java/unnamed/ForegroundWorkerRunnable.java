/*
 * Promotes a running work item to the foreground. Unless the completer's future is already
 * cancelled, it looks up the work spec by id and rejects a missing or finished one. It then
 * records the foreground info with the tracker and starts the service with an intent built for
 * that id. The completer is resolved with null on success or failed with whatever was thrown.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class ForegroundWorkerRunnable implements Runnable {
    public final WorkerWrapper workerWrapper;
    public final WorkCompleter completer;
    public final UUID workId;
    public final ForegroundInfo notification;
    public final Context context;

    public ForegroundWorkerRunnable(WorkerWrapper workerWrapper, WorkCompleter completer, UUID workId, ForegroundInfo notification, Context context) {
        this.workerWrapper = workerWrapper;
        this.completer = completer;
        this.workId = workId;
        this.notification = notification;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            WorkCompleter workCompleter = this.completer;
            // A cancelled future skips the promotion entirely but still reaches set(null) below.
            if (!(workCompleter.future instanceof FutureBase.Cancellation)) {
                String uuid = this.workId.toString();
                WorkSpec workSpec = ((WorkStorage) this.workerWrapper.workStorage).getWorkSpec(uuid);
                if (workSpec == null || workSpec.isFinished()) {
                    throw new IllegalStateException("Calls to setForegroundAsync() must complete before a ListenableWorker signals completion of work by returning an instance of Result.");
                }
                ((ForegroundTracker) this.workerWrapper.foregroundUpdater).startForeground(uuid, this.notification);
                Context context = this.context;
                Intent startIntent = androidx.work.impl.foreground.a.b(context, uuid, this.notification);
                context.startService(startIntent);
            }
            workCompleter.set(null);
        } catch (Throwable th) {
            this.completer.setException(th);
        }
    }
}
