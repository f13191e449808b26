/*
 * Runnable that cancels the held ListenableFuture with interruption allowed.
 */
package unnamed;

import com.google.common.util.concurrent.ListenableFuture;

public final class FutureCanceller2 implements Runnable {
    public final int taskType;
    public final ListenableFuture future;

    public FutureCanceller2(ListenableFuture future, int taskType) {
        this.taskType = taskType;
        this.future = future;
    }

    @Override
    public final void run() {
        // Both branches cancel in the same way, so taskType does not change the outcome.
        switch (this.taskType) {
            case 0:
                this.future.cancel(true);
                return;
            default:
                this.future.cancel(true);
                return;
        }
    }
}
