// Stand-in for CameraX's FocusMeteringResult (androidx.camera.core): whether a focus succeeded.
package androidx.camera.core;

public final class FocusMeteringResult {

    private final boolean focusSuccessful;

    private FocusMeteringResult(boolean focusSuccessful) {
        this.focusSuccessful = focusSuccessful;
    }

    public static FocusMeteringResult create(boolean focusSuccessful) {
        return new FocusMeteringResult(focusSuccessful);
    }

    public boolean isFocusSuccessful() {
        return focusSuccessful;
    }
}
