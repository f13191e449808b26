/*
 * Callback for opening a ProcessingCaptureSession: success needs no action, while failure logs the
 * throwable and closes the session.
 */
package unnamed;

public final class OpenSessionCallback implements FutureCallback<Void> {
    public final ProcessingCaptureSession processingSession;

    public OpenSessionCallback(ProcessingCaptureSession processingSession) {
        this.processingSession = processingSession;
    }

    @Override
    public final void onSuccess(Void result) {
    }

    @Override
    public final void onFailure(Throwable throwable) {
        TraceLogger.error("ProcessingCaptureSession", "open session failed ", throwable);
        this.processingSession.close();
    }
}
