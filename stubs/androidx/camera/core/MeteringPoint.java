// Stand-in for CameraX's MeteringPoint (androidx.camera.core): a point of the preview, normalized to 0..1.
package androidx.camera.core;

public class MeteringPoint {

    final float x;
    final float y;
    private final float size;

    MeteringPoint(float x, float y, float size) {
        this.x = x;
        this.y = y;
        this.size = size;
    }

    public float getSize() {
        return size;
    }
}
