/*
 * Holds a read-only snapshot of capture outputs and can be built only while the session's state
 * code is 5.
 */
package unnamed;

import androidx.core.util.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CaptureSessionOutputs {

    public final List<CaptureOutput> outputs;

    public CaptureSessionOutputs(CaptureSessionState state, ArrayList<CaptureOutput> outputs) {
        int stateCode = state.stateCode;
        // 5 is the OPENED state
        Preconditions.checkState(stateCode == 5, "CaptureSession state must be OPENED. Current state:".concat(StateUtils.nameOf(stateCode)));
        // Copying before wrapping means later changes to the caller's list do not show through
        // this read-only view.
        this.outputs = Collections.unmodifiableList(new ArrayList<>(outputs));
    }
}
