// Stand-in for CameraX's ZoomState (androidx.camera.core): a camera's zoom.
package androidx.camera.core;

public interface ZoomState {

    float getZoomRatio();

    float getLinearZoom();
}
