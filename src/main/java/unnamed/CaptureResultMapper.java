/*
 * Checks each TotalCaptureResult against the configured mode and marks the shared CaptureState as
 * LOCKED on a match. Either way, it then passes the result to that state's resultHandler and
 * returns the future that handler gives back.
 */
package unnamed;

import android.hardware.camera2.TotalCaptureResult;

import com.google.common.util.concurrent.ListenableFuture;

public final class CaptureResultMapper implements AsyncFunction {
    public final CameraCaptureController.CaptureState target;
    public final int mode;

    public CaptureResultMapper(CameraCaptureController.CaptureState target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public final ListenableFuture apply(Object result) {
        TotalCaptureResult captureResult = (TotalCaptureResult) result;
        CameraCaptureController.CaptureState captureState = this.target;
        // getClass() is used only as an explicit null check, so a null target throws here before
        // any field is read.
        captureState.getClass();
        if (CameraCaptureController.matchesMode(this.mode, captureResult)) {
            captureState.phase = CameraCaptureController.CaptureState.LOCKED;
        }
        return captureState.resultHandler.handle(captureResult);
    }
}
