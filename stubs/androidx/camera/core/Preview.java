// Stand-in for CameraX's Preview use case (androidx.camera.core): hands what the camera sees to the
// surface provider (a PreviewView) when bound, and again whenever the camera's image file changes.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Size;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public final class Preview extends UseCase {

    /** Where preview frames go (the stand-in's PreviewView shows them). */
    public interface SurfaceProvider {
        void onFrame(Bitmap frame);
    }

    public static final class Builder {

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Builder setTargetResolution(Size size) {
            return this;
        }

        public Preview build() {
            return new Preview();
        }
    }

    private SurfaceProvider surfaceProvider;
    private int generation;

    public synchronized void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    @Override
    synchronized void onBind(ImageFileCamera camera) {
        super.onBind(camera);
        int gen = ++generation;
        ImageFileCamera.TIMER.execute(() -> refresh(gen, null));
    }

    @Override
    synchronized void onUnbind() {
        generation++;
        super.onUnbind();
    }

    private void refresh(int gen, String shown) {
        SurfaceProvider provider;
        synchronized (this) {
            if (gen != generation) {
                return;
            }
            provider = surfaceProvider;
        }
        String path = System.getProperty(ImageFileCamera.IMAGE_PROPERTY);
        boolean show = provider != null && !Objects.equals(path, shown);
        if (show) {
            provider.onFrame(ImageFileCamera.image());
        }
        String now = show ? path : shown;
        ImageFileCamera.TIMER.schedule(() -> refresh(gen, now), ImageFileCamera.FRAME_MILLIS, TimeUnit.MILLISECONDS);
    }
}
