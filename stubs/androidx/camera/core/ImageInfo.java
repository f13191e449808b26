// Stand-in for CameraX's ImageInfo (androidx.camera.core).
package androidx.camera.core;

public interface ImageInfo {

    int getRotationDegrees();
}
