// Stand-in for CameraX's ImageCapture use case (androidx.camera.core): while bound, a capture hands back
// what the camera sees (the image file ImageFileCamera names) as a JPEG frame, on the caller's executor.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class ImageCapture extends UseCase {

    public static final int FLASH_MODE_AUTO = 0;
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_OFF = 2;

    public static final int ERROR_CAPTURE_FAILED = 2;
    public static final int ERROR_INVALID_CAMERA = 4;

    public abstract static class OnImageCapturedCallback {

        public void onCaptureSuccess(ImageProxy image) {
            image.close();
        }

        public void onError(ImageCaptureException exception) {
        }
    }

    public static final class Builder {
        private int flashMode = FLASH_MODE_OFF;

        /**
         * This builder ignores capture mode, aspect ratio and target rotation, which CameraX
         * applies. A built use case reports target rotation 0 until setTargetRotation is called.
         */
        public Builder setCaptureMode(int captureMode) {
            return this;
        }

        public Builder setTargetAspectRatio(int aspectRatio) {
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Builder setFlashMode(int flashMode) {
            this.flashMode = flashMode;
            return this;
        }

        public ImageCapture build() {
            ImageCapture imageCapture = new ImageCapture();
            imageCapture.flashMode = flashMode;
            return imageCapture;
        }
    }

    private volatile int flashMode;

    public int getFlashMode() {
        return flashMode;
    }

    public void setFlashMode(int flashMode) {
        this.flashMode = flashMode;
    }

    private volatile int targetRotation;

    public int getTargetRotation() {
        return targetRotation;
    }

    public void setTargetRotation(int rotation) {
        targetRotation = rotation;
    }

    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        ImageFileCamera.TIMER.execute(() -> {
            boolean bound = camera != null;
            ImageProxy frame = bound ? jpegFrame() : null;
            try {
                executor.execute(() -> {
                    if (!bound) {
                        callback.onError(new ImageCaptureException(ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null));
                    } else if (frame == null) {
                        callback.onError(new ImageCaptureException(ERROR_CAPTURE_FAILED, "The camera sees no image", null));
                    } else {
                        callback.onCaptureSuccess(frame);
                    }
                });
            } catch (RejectedExecutionException e) {
                // the app shut its executor down: the capture is dropped
            }
        });
    }

    /** What the camera sees as a JPEG frame, or null. */
    private static ImageProxy jpegFrame() {
        Bitmap bitmap = ImageFileCamera.image();
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Flash mode and target rotation have no effect on the JPEG, and the frame reports
        // rotation 0. In CameraX, the captured image's rotation follows the target rotation.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        ImageFileCamera.Frame.PlaneData[] planes = {new ImageFileCamera.Frame.PlaneData(jpeg.toByteArray(), 0, 0)};
        return new ImageFileCamera.Frame(ImageFormat.JPEG, bitmap.getWidth(), bitmap.getHeight(), planes, null);
    }
}
