/*
 * Capture-result listener that finishes one focus-and-metering run kept in a FocusMeteringControl.
 * For each result it reads the AF state and records success or failure in the control's shared
 * fields. It returns true only once autofocus is marked complete and
 * SessionManager.isSessionUpdated accepts the result for timeoutNanos. On that result it cancels
 * the pending auto-cancel future and hands a FocusMeteringResult to the waiting completer.
 */
package unnamed;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import java.util.concurrent.Future;

public final class AutoFocusResultCheck implements SessionManager.CaptureResultListener {
    public final boolean wasSet;
    public final long timeoutNanos;
    public final FocusMeteringControl control;

    public AutoFocusResultCheck(FocusMeteringControl control, boolean wasSet, long timeoutNanos) {
        this.control = control;
        this.wasSet = wasSet;
        this.timeoutNanos = timeoutNanos;
    }

    @Override
    public final boolean isFocusReached(TotalCaptureResult totalCaptureResult) {
        boolean reached;
        FocusMeteringControl control = this.control;
        Integer afState = totalCaptureResult.get(CaptureResult.CONTROL_AF_STATE);
        boolean hasAfRegions = control.afRects.length > 0;
        if (hasAfRegions) {
            boolean wasSet = this.wasSet;
            // If this run did not set AF, or the result carries no AF state, focus counts as
            // successful and complete at once.
            if (!wasSet || afState == null) {
                control.focusSuccessful = true;
                control.autoFocusCompleted = true;
            } else if (wasSet && afState != null) {
                // Only a move out of ACTIVE_SCAN decides the outcome: FOCUSED_LOCKED is success,
                // NOT_FOCUSED_LOCKED is failure, and any other state leaves the flags unchanged.
                if (control.currentAfState.intValue() == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN) {
                    if (afState.intValue() == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) {
                        control.focusSuccessful = true;
                        control.autoFocusCompleted = true;
                    } else if (afState.intValue() == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                        control.focusSuccessful = false;
                        control.autoFocusCompleted = true;
                    }
                }
            }
        }
        if (!control.autoFocusCompleted || !SessionManager.isSessionUpdated(totalCaptureResult, this.timeoutNanos)) {
            // The latest non-null AF state is kept so that the next result can see the
            // scan-to-locked transition.
            if ((control.currentAfState.equals(afState) ^ true) && afState != null) {
                control.currentAfState = afState;
            }
            reached = false;
        } else {
            boolean isFocused = control.focusSuccessful;
            Future future = control.autoCancelHandle;
            if (future != null) {
                future.cancel(true);
                control.autoCancelHandle = null;
            }
            FutureAdapter.Event<FocusMeteringResult> event = control.runningActionCompleter;
            if (event != null) {
                event.set(new FocusMeteringResult(isFocused));
                control.runningActionCompleter = null;
            }
            reached = true;
        }
        return reached;
    }
}
