// Stand-in for the device's camera behind the CameraX stand-in (Camera, CameraInfo, CameraControl):
// a camera that sees the image file the system property "camera.image" names (the console's
// `camera <image file>` sets it) and makes frames of it.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.media.Image;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ImageFileCamera implements Camera, CameraInfo, CameraControl {

    public static final String IMAGE_PROPERTY = "camera.image";
    static final long FRAME_MILLIS = 100;

    /** Runs the cameras' frame timing. */
    static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "camera stand-in");
        thread.setDaemon(true);
        return thread;
    });

    public final CameraSelector selector;
    public final List<UseCase> useCases = new ArrayList<>();
    public volatile boolean torch;

    public ImageFileCamera(CameraSelector selector) {
        this.selector = selector;
    }

    /** Binds a use case to this camera. */
    public synchronized void attach(UseCase useCase) {
        if (useCase.camera == this) {
            return;
        }
        if (useCase.camera != null) {
            throw new IllegalStateException("Use case is already bound to another camera");
        }
        useCases.add(useCase);
        useCase.onBind(this);
    }

    /** Unbinds a use case; the camera closes (torch off) when none is left. */
    public synchronized void detach(UseCase useCase) {
        if (useCases.remove(useCase)) {
            useCase.onUnbind();
        }
        if (useCases.isEmpty()) {
            torch = false;
        }
    }

    @Override
    public CameraInfo getCameraInfo() {
        return this;
    }

    @Override
    public CameraControl getCameraControl() {
        return this;
    }

    @Override
    public boolean hasFlashUnit() {
        // The answer is fixed: only the back lens has a flash. CameraX asks the hardware.
        return selector.lensFacing == CameraSelector.LENS_FACING_BACK;
    }

    @Override
    public ListenableFuture<Void> enableTorch(boolean torch) {
        // Without a flash unit the torch just stays off and the future succeeds. CameraX fails the
        // future with IllegalStateException instead.
        this.torch = torch && hasFlashUnit();
        return CallbackToFutureAdapter.getFuture(completer -> completer.set(null));
    }

    // zoom, between 1x and MAX_ZOOM, and focus
    static final float MAX_ZOOM = 8f;

    private final MutableLiveData<ZoomState> zoomState = new MutableLiveData<>(zoom(1f));

    private static ZoomState zoom(float ratio) {
        float zoomRatio = Math.max(1f, Math.min(MAX_ZOOM, ratio));
        return new ZoomState() {
            @Override
            public float getZoomRatio() {
                return zoomRatio;
            }

            @Override
            public float getLinearZoom() {
                return (zoomRatio - 1f) / (MAX_ZOOM - 1f);
            }
        };
    }

    @Override
    public LiveData<ZoomState> getZoomState() {
        return zoomState;
    }

    @Override
    public ListenableFuture<Void> setZoomRatio(float ratio) {
        // Out-of-range ratios are clamped to 1..8, where CameraX fails the future with
        // IllegalArgumentException. For example, a ratio of 10 becomes 8, with linear zoom 1.
        zoomState.postValue(zoom(ratio));
        return CallbackToFutureAdapter.getFuture(completer -> completer.set(null));
    }

    @Override
    public ListenableFuture<Void> setLinearZoom(float linearZoom) {
        // Linear zoom is clamped to 0..1 rather than failing as in CameraX, then mapped linearly:
        // 0.5 gives 1 + 0.5 × 7 = 4.5x.
        return setZoomRatio(1f + Math.max(0f, Math.min(1f, linearZoom)) * (MAX_ZOOM - 1f));
    }

    @Override
    public boolean isFocusMeteringSupported(FocusMeteringAction action) {
        // Returns true for any action, whereas CameraX answers from the camera's metering
        // capabilities.
        return true;
    }

    /** Focus succeeds on a point inside the view while the camera sees an image. */
    @Override
    public ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action) {
        MeteringPoint p = action.point;
        boolean inside = p.x >= 0 && p.x <= 1 && p.y >= 0 && p.y <= 1;
        boolean sees = System.getProperty(IMAGE_PROPERTY) != null;
        return CallbackToFutureAdapter.getFuture(completer -> completer.set(FocusMeteringResult.create(inside && sees)));
    }

    /** What the camera sees now, or null when no readable image file is named. */
    public static Bitmap image() {
        String path = System.getProperty(IMAGE_PROPERTY);
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    /** A YUV_420_888 frame of what the camera sees, or null; onClose runs when it is closed. */
    public static ImageProxy yuvFrame(Runnable onClose) {
        Bitmap bitmap = image();
        if (bitmap == null) {
            return null;
        }
        int uw = bitmap.getWidth() & ~1;
        int uh = bitmap.getHeight() & ~1;
        int[] upright = new int[uw * uh];
        bitmap.getPixels(upright, 0, uw, 0, 0, uw, uh);
        // the sensor lies sideways in a portrait phone: the frame is the image turned a quarter
        // anticlockwise, and its rotation (90) says how to turn it upright
        int w = uh, h = uw;
        int[] argb = new int[w * h];
        for (int j = 0; j < uh; j++) {
            for (int i = 0; i < uw; i++) {
                argb[(uw - 1 - i) * w + j] = upright[j * uw + i];
            }
        }
        byte[] y = new byte[w * h];
        byte[] u = new byte[w * h / 4];
        byte[] v = new byte[w * h / 4];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int c = argb[j * w + i];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                y[j * w + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((i & 1) == 0 && (j & 1) == 0) {
                    int k = (j / 2) * (w / 2) + i / 2;
                    u[k] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    v[k] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        Frame.PlaneData[] planes = {
            new Frame.PlaneData(y, w, 1), new Frame.PlaneData(u, w / 2, 1), new Frame.PlaneData(v, w / 2, 1)};
        Frame frame = new Frame(ImageFormat.YUV_420_888, w, h, planes, onClose);
        // Fixed at 90 whatever the lens or target rotation, whereas CameraX derives it from sensor
        // orientation and display rotation.
        frame.rotationDegrees = 90;
        return frame;
    }

    /** A frame: an ImageProxy over a media Image holding the planes. */
    static final class Frame extends Image implements ImageProxy, ImageInfo {

        static final class PlaneData extends Image.Plane implements ImageProxy.PlaneProxy {
            final ByteBuffer buffer;
            final int rowStride;
            final int pixelStride;

            PlaneData(byte[] data, int rowStride, int pixelStride) {
                this.buffer = ByteBuffer.wrap(data);
                this.rowStride = rowStride;
                this.pixelStride = pixelStride;
            }

            @Override
            public int getRowStride() {
                return rowStride;
            }

            @Override
            public int getPixelStride() {
                return pixelStride;
            }

            @Override
            public ByteBuffer getBuffer() {
                return buffer;
            }
        }

        private final int format, width, height;
        private final PlaneData[] planes;
        private final long timestamp = System.nanoTime();
        private Runnable onClose;
        int rotationDegrees;

        Frame(int format, int width, int height, PlaneData[] planes, Runnable onClose) {
            this.format = format;
            this.width = width;
            this.height = height;
            this.planes = planes;
            this.onClose = onClose;
        }

        @Override
        public Image getImage() {
            return this;
        }

        @Override
        public ImageInfo getImageInfo() {
            return this;
        }

        @Override
        public int getRotationDegrees() {
            return rotationDegrees;
        }

        @Override
        public int getFormat() {
            return format;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public PlaneData[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
            Runnable run;
            synchronized (this) {
                run = onClose;
                onClose = null;
            }
            if (run != null) {
                run.run();
            }
        }
    }
}
