// Stand-in for CameraX's ImageProxy (androidx.camera.core): one frame from the camera.
package androidx.camera.core;

import android.media.Image;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {

    Image getImage();

    int getWidth();

    int getHeight();

    ImageInfo getImageInfo();

    PlaneProxy[] getPlanes();

    /** One plane of the frame's pixels (a JPEG frame has one, holding the JPEG bytes). */
    interface PlaneProxy {
        ByteBuffer getBuffer();
    }

    @Override
    void close();
}
