// Stand-in for CameraX's CameraInfo (androidx.camera.core).
package androidx.camera.core;

import androidx.lifecycle.LiveData;

/**
 * Unlike CameraX, no getTorchState or getSensorRotationDegrees is declared.
 */
public interface CameraInfo {

    boolean hasFlashUnit();

    LiveData<ZoomState> getZoomState();

    boolean isFocusMeteringSupported(FocusMeteringAction action);
}
