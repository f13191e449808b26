// Stand-in for CameraX's Camera (androidx.camera.core): the camera a use case is bound to.
package androidx.camera.core;

public interface Camera {

    CameraInfo getCameraInfo();

    CameraControl getCameraControl();
}
