// Stand-in for CameraX's ImageAnalysis use case (androidx.camera.core): while bound, hands the analyzer
// frames of what the camera sees, on the analyzer's executor, one at a time (the next frame comes
// once the previous one is closed, as with STRATEGY_KEEP_ONLY_LATEST).
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public final class ImageAnalysis extends UseCase {

    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {

        /**
         * Resolution, backpressure strategy and rotation are all ignored in this stub; CameraX
         * applies them.
         */
        public Builder setTargetResolution(Size size) {
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }

    private Executor executor;
    private Analyzer analyzer;
    private int generation;

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    @Override
    synchronized void onBind(ImageFileCamera camera) {
        super.onBind(camera);
        next(++generation, 0);
    }

    @Override
    synchronized void onUnbind() {
        generation++;
        super.onUnbind();
    }

    private void next(int gen, long delay) {
        ImageFileCamera.TIMER.schedule(() -> deliver(gen), delay, TimeUnit.MILLISECONDS);
    }

    private void deliver(int gen) {
        Executor executor;
        Analyzer analyzer;
        synchronized (this) {
            if (gen != generation) {
                return;
            }
            executor = this.executor;
            analyzer = this.analyzer;
        }
        ImageProxy frame = analyzer == null ? null : ImageFileCamera.yuvFrame(() -> next(gen, ImageFileCamera.FRAME_MILLIS));
        if (frame == null) {
            next(gen, ImageFileCamera.FRAME_MILLIS);
            return;
        }
        try {
            executor.execute(() -> analyzer.analyze(frame));
        } catch (RejectedExecutionException e) {
            // the app shut its executor down: no more frames for this binding
        }
    }
}
