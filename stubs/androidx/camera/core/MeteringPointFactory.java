// Stand-in for CameraX's MeteringPointFactory (androidx.camera.core): makes metering points from view points.
package androidx.camera.core;

import android.graphics.PointF;

public abstract class MeteringPointFactory {

    protected abstract PointF convertPoint(float x, float y);

    public final MeteringPoint createPoint(float x, float y, float size) {
        PointF point = convertPoint(x, y);
        return new MeteringPoint(point.x, point.y, size);
    }
}
