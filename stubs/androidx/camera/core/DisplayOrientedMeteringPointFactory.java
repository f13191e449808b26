// Stand-in for CameraX's DisplayOrientedMeteringPointFactory (androidx.camera.core): points of a view of
// the given size, normalized to 0..1 (the stand-in camera's image is shown unrotated).
package androidx.camera.core;

import android.graphics.PointF;
import android.view.Display;

public final class DisplayOrientedMeteringPointFactory extends MeteringPointFactory {

    private final float width;
    private final float height;

    /**
     * Ignores display and cameraInfo; CameraX rotates points by them.
     */
    public DisplayOrientedMeteringPointFactory(Display display, CameraInfo cameraInfo, float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    protected PointF convertPoint(float x, float y) {
        return new PointF(x / width, y / height);
    }
}
