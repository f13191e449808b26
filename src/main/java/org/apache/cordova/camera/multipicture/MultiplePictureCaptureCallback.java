package org.apache.cordova.camera.multipicture;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;

import org.apache.cordova.camera.CameraUtils;
import org.apache.cordova.camera.ExifHelper;

/**
 * Capture callback for a single photo. The count and UI update on the main thread, while file
 * writing runs on the activity's executor.
 */
class MultiplePictureCaptureCallback extends ImageCapture.OnImageCapturedCallback {

    // activity that started the capture
    final MultiplePictureCameraActivity mainActivity;
    final boolean flipImageHorizontally;

    @Override
    @SuppressLint("UnsafeOptInUsageError")
    public void onCaptureSuccess(ImageProxy image) {
        CameraUtils.calculateDuration(mainActivity.cameraInvokeTime);

        // The proxy stays open until this task's finally block, because both the bytes and the
        // bitmap are read from it here.
        mainActivity.executor.execute(() -> {
            try {
                // A new helper per capture replaces the activity's previous one.
                mainActivity.exifHelper = new ExifHelper();
                byte[] imageBytes = CameraUtils.imageProxyToBytes(image);
                int viewWidth = mainActivity.mPreviewView.getWidth();
                int viewHeight = mainActivity.mPreviewView.getHeight();
                // With no bytes nothing is saved and the count stays the same, but the finally
                // block still restores the controls and closes the proxy.
                if(mainActivity.mPreviewView != null && imageBytes != null) {
                    Bitmap capturedBitmap = CameraUtils.imageProxyToBitmap(image, imageBytes, viewWidth, viewHeight, flipImageHorizontally);
                    // Index 0 is the full image and index 1 its thumbnail, matching their use
                    // below.
                    Uri[] croppedImgUris = mainActivity.getRotatedImageUri(mainActivity, capturedBitmap, mainActivity.fileImage, mainActivity.thumbnailImage, imageBytes);
                    mainActivity.savedUri = croppedImgUris[0];
                    // Thumbnail and image are appended in the same step to keep the two lists
                    // index-aligned.
                    mainActivity.thumbnailUriList.add(croppedImgUris[1]);
                    mainActivity.imageUriList.add(mainActivity.savedUri);
                    CameraUtils.calculateDuration(mainActivity.cameraInvokeTime);
                    // Update the capture count and show the Done button on the main thread,
                    // since UI controls can't be accessed from a background thread. The count
                    // follows the lists, so it is incremented only once the image is added.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            countCaptureAndShowDone();
                        }
                    });
                    // Recycled only after the URIs are made, since nothing reads the bitmap
                    // afterwards.
                    if (capturedBitmap != null) {
                        capturedBitmap.recycle();
                    }
                }
            } finally {
                // Whether or not the image was saved, the capture controls are re-enabled on the
                // main thread and the proxy is closed.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        restoreCaptureControls();
                    }
                });
                if (image != null) {
                    // Closing the proxy closes its image too, so the camera can deliver further
                    // frames.
                    image.close();
                }
            }
        });
    }

    @Override
    public void onError(ImageCaptureException exception) {
        // Posted so that the error's UI changes run on the main thread, whichever thread calls
        // back.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                handleCaptureError(exception);
            }
        });
    }

    /**
     * Constructor, keeps the activity that started the capture
     * @param mainActivity MultiplePictureCameraActivity that started the capture
     */
    public MultiplePictureCaptureCallback(MultiplePictureCameraActivity mainActivity, boolean flipImageHorizontally) {
        this.mainActivity = mainActivity;
        this.flipImageHorizontally = flipImageHorizontally;
    }

    private void countCaptureAndShowDone() {
        // Runs only on the main thread, so imageCount is only changed there.
        mainActivity.imageCount += 1;
        mainActivity.updateImageCountText(mainActivity.imageCount);
        mainActivity.showDoneOption();
        if (mainActivity.playShutterEffects) {
            mainActivity.captureEffect();
        }
    }

    private void restoreCaptureControls() {
        mainActivity.enableCapture();
        mainActivity.imgBtnConfirm.setClickable(true);
    }

    private void handleCaptureError(ImageCaptureException exception) {
        mainActivity.imgBtnConfirm.setClickable(true);
        mainActivity.enableCapture();
        // Example text: "onImageSaved onError : code - 4 -- <message>".
        mainActivity.errorMessage = "onImageSaved onError : code - " + exception.getImageCaptureError() + " -- " + exception.getLocalizedMessage();
        // error code 4 restarts the camera instead of being logged
        if (exception.getImageCaptureError() != ImageCapture.ERROR_INVALID_CAMERA) {
            CameraUtils.processErrorLogEvent(mainActivity.getApplicationContext(), "mp", mainActivity.errorMessage);
        } else {
            // The provider is shut down before the retake starts again.
            mainActivity.shutDownCameraProvider();
            mainActivity.reTakeImage();
        }
    }
}
