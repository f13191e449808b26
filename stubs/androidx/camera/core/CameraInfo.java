// Stand-in for CameraX's CameraInfo (androidx.camera.core).
package androidx.camera.core;

public interface CameraInfo {

    boolean hasFlashUnit();
}
