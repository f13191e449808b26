/*
 * Runnable that finishes a capture request. Kind 0 removes the request from its registry's session
 * and pending collections under the registry lock, completes it with the payload and reports
 * success. Any other kind only reports failure to the callback.
 */
package unnamed;

import java.util.Objects;

public final class SessionCloseTask implements Runnable {
    public final CaptureRequest2 target;
    public final CaptureResult2 payload;
    public final int kind;

    public SessionCloseTask(CaptureRequest2 target, CaptureResult2 payload, int kind) {
        this.kind = kind;

        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                SessionRegistry registry = target.registry;
                // Both removals happen inside one lock, so other code holding that lock never sees
                // the request in one collection but not the other.
                synchronized (registry.lock) {
                    registry.sessions.remove(target);
                    registry.pendingSessions.remove(target);
                }
                target.complete(payload);
                // A missing callback throws NullPointerException here, after the request has
                // already been removed and completed.
                Objects.requireNonNull(target.callback);
                target.callback.notifyCompleted(payload);
            }
            default -> {
                Objects.requireNonNull(target.callback);
                target.callback.notifyFailed(payload);
            }
        }
    }
}
