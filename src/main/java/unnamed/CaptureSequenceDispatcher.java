/*
 * Runnable that captures a sequence-completed event (session, int, long) when it is built. It can
 * then be posted to another thread and later forwarded unchanged to the wrapped listener's
 * callback.
 */
package unnamed;

import android.hardware.camera2.CameraCaptureSession;

public final class CaptureSequenceDispatcher implements Runnable {
    public final CaptureSessionCompat.CaptureCallback listener;
    public final CameraCaptureSession session;
    public final int frameNumber;
    public final long timestamp;

    public CaptureSequenceDispatcher(CaptureSessionCompat.CaptureCallback listener, CameraCaptureSession session, int frameNumber, long timestamp) {
        this.listener = listener;
        this.session = session;
        this.frameNumber = frameNumber;
        this.timestamp = timestamp;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.listener.callback.onCaptureSequenceCompleted(this.session, this.frameNumber, this.timestamp);
    }
}
