/*
 * Runnable that, when run, calls cancel(true) on the held future, which allows a task that is
 * already running to be interrupted.
 */
package unnamed;

import com.google.common.util.concurrent.ListenableFuture;

public final class FutureCanceller implements Runnable {
    public final ListenableFuture future;

    public FutureCanceller(ListenableFuture listenableFuture) {
        this.future = listenableFuture;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.future.cancel(true);
    }
}
