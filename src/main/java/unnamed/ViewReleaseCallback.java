/*
 * Reacts to a future's outcome for a view owner. Both paths clear owner.e, and failure also
 * cancels each pending task through the controller before emptying the list, so the same tasks are
 * not cancelled again.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Clears the owner's pending future when it completes; on failure also cancels the pending tasks.
 */
public final class ViewReleaseCallback implements FutureCallback {
    public final androidx.camera.view.a owner;
    public final List pending;
    public final ProcessorOwner controller;

    public ViewReleaseCallback(
            androidx.camera.view.a owner,
            ArrayList pending,
            ProcessorSession controller) {
        this.owner = owner;
        this.pending = pending;
        this.controller = controller;
    }

    @Override
    public final void onSuccess(Object result) {
        owner.e = null;
    }

    @Override
    public final void onFailure(Throwable cause) {
        owner.e = null;
        if (!pending.isEmpty()) {
            // The controller is cast to ProcessorSession for cancel, so it must be one; the
            // constructor only accepts that type.
            for (ProcessorTask task : (List<ProcessorTask>) pending) {
                ((ProcessorSession) controller).cancel(task);
            }
            pending.clear();
        }
    }
}
