/*
 * Runs a full-screen camera screen: it binds a CameraX preview and still capture to the activity,
 * shows each capture for review, lets the user crop or draw on it in other activities, and returns
 * the saved image's Uri to its caller. startCamera requests the camera provider, and when that
 * future completes on the main thread, setupCameraAfterProviderReady binds the use cases and
 * attaches the focus, zoom and flash controls, retrying a bounded number of times when no camera
 * was bound. After a capture, the main thread builds and shows the preview bitmap while a
 * single-thread executor, recreated on every resume, writes the JPEG and its EXIF data through
 * exifHelper. savedUri, isImagePreviewShown and errorMessage are shared by these paths, and
 * shutDownCamera logs any stored errorMessage before releasing the camera.
 */
package org.apache.cordova.camera;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.DisplayOrientedMeteringPointFactory;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;

import com.google.common.util.concurrent.ListenableFuture;
import com.jsibbold.zoomage.ZoomageView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.camera.cropper.CropImage;
import org.apache.cordova.camera.draw.DrawOverActivity;

/**
 * As an AppCompatActivity it is a lifecycle owner, so bindPreview passes this to bindToLifecycle
 * and the bound preview and capture follow the activity's start and stop.
 */
public class CameraXActivity extends AppCompatActivity {

    private static final String TAG = "CameraXActivity";
    /**
     * Replaced on each startCamera call; shutDownCameraProvider cancels it only while it has not
     * yet completed.
     */
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;

    /**
     * Created when the activity is constructed, so it posts to the main thread; it carries the
     * delayed focus-ring hide, the zoom-slider expiry checks and the setup retries.
     */
    private final Handler handler = new Handler();
    /**
     * Has one thread, so tasks run in the order they are queued; it is created in onResume and
     * shut down by shutDownCamera, and it runs the file write and the crop and draw result
     * handling off the main thread.
     */
    public ExecutorService executor;
    /**
     * Null until bindPreview binds a camera successfully; focus, zoom and flash handlers
     * dereference it without checking and rely on their catch blocks.
     */
    private Camera camera;
    /**
     * Compared by reference with the two DEFAULT selectors; onSwapFrontListener flips between them
     * and takePhoto reads it to decide whether to mirror.
     */
    protected CameraSelector lensFacing = CameraSelector.DEFAULT_BACK_CAMERA;

    private Drawable successFocusDrawable;
    private Drawable defaultFocusDrawable;
    /**
     * Public static, written by onCropImageListener just before the crop activity starts, to
     * record whether the front lens was in use.
     */
    public static boolean isFrontLensing = false;

    protected RelativeLayout mLayoutMain;
    public PreviewView mPreviewView;
    protected ImageView captureImg;
    private AppCompatTextView switchCamera;
    protected AppCompatTextView txtFlashMode;
    protected AppCompatTextView txtFlashModeAuto;
    protected SeekBar zoomBar;
    protected TextView textZoomRatio;
    protected RelativeLayout zoomLayout;
    private RelativeLayout layoutImageCapture;
    protected RelativeLayout layoutImagePreview;
    protected RelativeLayout imgCameraLoader;
    private ProgressBar imgLoader;
    private ZoomageView imgImagePreview;
    private View cropBtnView;
    private View drawBtnView;
    private View uploadBtnView;

    protected View focusView;

    private ScaleGestureDetector scaleGestureDetector;
    private ListenableFuture<FocusMeteringResult> focusMeterFuture;

    /**
     * Uri of the image under review: set after the captured bitmap is written, and again after a
     * crop or draw result; onConfirmImageListener returns it, and crop and draw refuse to start
     * while it is null.
     */
    public Uri savedUri = null;
    private ProcessCameraProvider cameraProvider;
    protected ImageCapture imageCapture;
    /**
     * Target file for the current capture, created fresh with a timestamped name in takePhoto.
     */
    public File fileImage;
    /**
     * With the check count <= limit, a failed setup is retried at counts 0, 1 and 2, so there are
     * up to three retries after the first attempt.
     */
    private static final int CAMERA_SETUP_RETRY_LIMIT = 2;
    /**
     * Last error text; shutDownCamera logs it when it is non-null and non-empty.
     */
    public String errorMessage = "";
    public boolean playShutterEffects = false;
    protected boolean isCloseButtonClicked = false;
    private int cameraSetupRetryCount = 0;
    /**
     * True from the start of a tap-to-focus until applyFocusResult runs; while true, the hide
     * runnable leaves the focus ring visible.
     */
    private Boolean focusInProgress = Boolean.FALSE;
    /**
     * Posted with a delay by applyFocusResult and at once by resetFocusView; it hides the ring
     * only when no focus action is pending.
     */
    private final Runnable focusingTOInvisible = new Runnable() {
        @Override
        public void run() {
            if (!focusInProgress) {
                focusView.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * True while the review layout is shown; it makes back open the discard dialog, stops the
     * volume keys from capturing and keeps onResume from restarting the camera.
     */
    protected boolean isImagePreviewShown = false;
    // EPOC in seconds when slider should be hidden next time.
    private long zoomHideTime = 0;
    /**
     * Filled from the display's real metrics in bindPreview and used to choose the aspect ratio.
     */
    private int screenDisplayWidth = 0;
    private int screenDisplayHeight = 0;

    /**
     * Buckets the orientation listener assigns; setImageCaptureTargetRotation maps each one to a
     * Surface rotation.
     */
    private static final int ORIENTATION_PORTRAIT_NORMAL = 1;
    private static final int ORIENTATION_PORTRAIT_INVERTED = 2;
    private static final int ORIENTATION_LANDSCAPE_NORMAL = 3;
    private static final int ORIENTATION_LANDSCAPE_INVERTED = 4;

    private int currentOrientation = ORIENTATION_PORTRAIT_NORMAL;

    /**
     * Set in calculatePhotoTakenDuration; duration keeps its previous value when either timestamp
     * is not positive.
     */
    private Date photoTakenTime;
    public Date cameraInvokeTime;
    private long duration = 0;
    /**
     * Created and enabled in onCreate, disabled in onPause and enabled again in onResume.
     */
    private OrientationEventListener orientationEventListener;

    /**
     * Created per capture in onCaptureSuccess, given the EXIF source there, and later used by both
     * the file write and successTakePhoto.
     */
    ExifHelper exifHelper = null;

    /**
     * Returns milliseconds since capturePhoto set cameraInvokeTime, cast to int; for example, an
     * invoke at 10,000 ms and a call at 11,250 ms give 1250. cameraInvokeTime must be set first,
     * as capturePhoto does.
     */
    int calculatePhotoTakenDuration() {
        photoTakenTime = Calendar.getInstance().getTime();
        if (photoTakenTime.getTime() > 0 & cameraInvokeTime.getTime() > 0) {
            duration = photoTakenTime.getTime() - cameraInvokeTime.getTime();
        }
        return (int) duration;
    }

    // Maps the device orientation to a surface rotation and applies it to the capture use case.
    private int setImageCaptureTargetRotation() {
        // Portrait normal keeps ROTATION_0; for example, a device turned into the 60 to 119 degree
        // range is LANDSCAPE_NORMAL and maps to ROTATION_270.
        int targetRotation = Surface.ROTATION_0;
        if (currentOrientation == ORIENTATION_LANDSCAPE_NORMAL) {
            targetRotation = Surface.ROTATION_270;
        } else if (currentOrientation == ORIENTATION_LANDSCAPE_INVERTED) {
            targetRotation = Surface.ROTATION_90;
        } else if (currentOrientation == ORIENTATION_PORTRAIT_INVERTED) {
            targetRotation = Surface.ROTATION_180;
        }
        // The orientation listener can fire before the first binding, when imageCapture is still
        // null.
        if (imageCapture != null) {
            imageCapture.setTargetRotation(targetRotation);
        }
        return targetRotation;
    }

    OrientationEventListener mOrientationEventListener;

    /**
     * Runs only for the back camera. It meters a point at the centre of the preview, for example
     * (540, 960) on a 1080 by 1920 view, with a size of 0.15 of the metering area.
     */
    private void autoFocus() {
        if (lensFacing == CameraSelector.DEFAULT_BACK_CAMERA) {
            DisplayOrientedMeteringPointFactory meteringPointFactory =
                    new DisplayOrientedMeteringPointFactory(mPreviewView.getDisplay(), camera.getCameraInfo(), mPreviewView.getWidth(), mPreviewView.getHeight());
            MeteringPoint autoPoint = meteringPointFactory.createPoint((float) mPreviewView.getWidth() / 2, (float) mPreviewView.getHeight() / 2, 0.15F);

            // The action cancels itself after 3 seconds and is started only when the camera
            // supports it; any failure is only logged, so the camera still opens.
            try {
                FocusMeteringAction action = new FocusMeteringAction.Builder(autoPoint)
                        .setAutoCancelDuration(3, TimeUnit.SECONDS).build();
                if (camera.getCameraInfo().isFocusMeteringSupported(action)) {
                    focusMeterFuture = camera.getCameraControl().startFocusAndMetering(action);
                }
            } catch (Exception e) {
                CameraUtils.processErrorLogEvent(CameraXActivity.this, "a",
                        "Exception at initial startFocusAndMetering: " + e.getMessage() + ". Ignoring exception as this is not critical.");
            }
        }
    }

    /**
     * Does nothing while the preview view has no display attached, which leaves camera unchanged;
     * on a first start it stays null and the caller takes the retry path.
     */
    private void bindPreview(@NonNull ProcessCameraProvider cameraProvider) {

        if (mPreviewView != null && mPreviewView.getDisplay() != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            mPreviewView.getDisplay().getRealMetrics(metrics);
            screenDisplayWidth = metrics.widthPixels;
            screenDisplayHeight = metrics.heightPixels;
            Log.i(TAG, "Screen metrics:" + screenDisplayWidth + " x " + screenDisplayHeight);

            // The ratio comes from the screen size and is applied to both the preview and the
            // capture, so the captured frame matches what the preview shows.
            int aspectRatio = CameraUtils.aspectRatio(metrics.widthPixels, metrics.heightPixels);

            Preview preview = new Preview.Builder().setTargetAspectRatio(aspectRatio).build();

            Log.i(TAG, "Preview aspect ratio: " + aspectRatio);
            // Capture mode 1 (minimize latency), together with the display rotation and the
            // stored flash preference.
            int rotation = mPreviewView.getDisplay().getRotation();
            int flashMode = getFlashMode();
            // The display rotation is only the starting value; the orientation listener overwrites
            // the capture's target rotation as the device turns.
            imageCapture = new ImageCapture.Builder().setCaptureMode(1).setTargetAspectRatio(aspectRatio)
                    .setTargetRotation(rotation).setFlashMode(flashMode).build();

            // Connects the preview stream to the PreviewView's surface; without it the screen
            // stays blank.
            preview.setSurfaceProvider(mPreviewView.getSurfaceProvider());

            // Unbinds everything first, so a rebind after a lens switch or a retake replaces the
            // old use cases instead of adding to them.
            cameraProvider.unbindAll();

            try {
                // Binding throws when the selector matches no available camera or the use cases
                // cannot be combined; that closes the activity as an error.
                camera = cameraProvider.bindToLifecycle(this, lensFacing, preview, imageCapture);
            } catch (Exception e) {
                errorMessage = "bindToLifecycle error: " + e.getLocalizedMessage();
                updateCameraError(errorMessage);
            }
            // Catches the case where binding failed before camera was ever assigned.
            if (null == camera) {
                errorMessage = "bindPreview error: camera is null.";
                updateCameraError(errorMessage);
            }
        }

    }

    /**
     * With no flash unit, the on/off control turns INVISIBLE, which keeps its layout space, and
     * the auto control turns GONE; otherwise the stored mode picks the icon.
     */
    private void checkFlashUnitPresent() {
        try {
            if (!camera.getCameraInfo().hasFlashUnit()) {
                txtFlashMode.setVisibility(View.INVISIBLE);
                txtFlashModeAuto.setVisibility(View.GONE);
            } else {
                updateFlashModeIcon();
            }
        } catch (Exception e) {
            errorMessage = "checkFlashUnitPresent error: " + e.getLocalizedMessage();
            updateCameraError(errorMessage);
        }
    }

    /**
     * Called on the touch's ACTION_UP. It meters at the touch point with a size of 1/6 and reports
     * the outcome through applyFocusResult; failures are logged, not shown.
     */
    private void confirmFocus(MotionEvent touch) {
        try {
            DisplayOrientedMeteringPointFactory meteringPointFactory =
                    new DisplayOrientedMeteringPointFactory(mPreviewView.getDisplay(), camera.getCameraInfo(), mPreviewView.getWidth(), mPreviewView.getHeight());
            MeteringPoint focusPoint = meteringPointFactory.createPoint(touch.getX(), touch.getY(), 0.16666667F);

            // Cancels any earlier action, so its result cannot recolour the ring for the new
            // point, and resets the ring to the default drawable.
            if (focusMeterFuture != null) {
                focusMeterFuture.cancel(true);
                focusView.setBackground(defaultFocusDrawable);
            }
            FocusMeteringAction action = new FocusMeteringAction.Builder(focusPoint)
                    .setAutoCancelDuration(3, TimeUnit.SECONDS).build();
            if (camera.getCameraInfo().isFocusMeteringSupported(action)) {
                focusMeterFuture = camera.getCameraControl().startFocusAndMetering(action);
                // Set before the listener is attached, so the ring stays visible until
                // applyFocusResult clears the flag.
                focusInProgress = Boolean.TRUE;
                // The result is handled on the main thread, as it changes the focus ring.
                focusMeterFuture.addListener(this::applyFocusResult, ContextCompat.getMainExecutor(this));
            }
        } catch (Exception e) {
            errorMessage = "confirmFocus error: " + e.getLocalizedMessage();
            CameraUtils.processErrorLogEvent(CameraXActivity.this, "a", "confirmFocus error: " + e.getMessage());
        }
    }

    /**
     * Close current activity.
     */
    protected void dismissCameraActivity(boolean error) {
        // Listeners are removed and the camera released before finish(). Only a non-error close
        // sets RESULT_CANCELED explicitly; an error close finishes without setting a result, so
        // the caller gets the default canceled result with no data.
        removeCameraListeners();
        shutDownCamera();
        Intent dismissIntent = new Intent();
        if (!error) {
            setResult(RESULT_CANCELED, dismissIntent);
        }
        finish();
    }

    /**
     * The active flash control depends on the stored mode: the auto view in auto mode, otherwise
     * the on/off view. Only that one is enabled or greyed together with the capture and switch
     * buttons.
     */
    void enableCameraUIComponents(boolean enable) {
        AppCompatTextView cameraFlash;
        String flashMode = CameraUtils.getFlashMode(CameraXActivity.this);
        if ("focus_auto".equals(flashMode)) {
            cameraFlash = txtFlashModeAuto;
        } else {
            cameraFlash = txtFlashMode;
        }
        cameraFlash.setClickable(enable);
        captureImg.setClickable(enable);
        switchCamera.setClickable(enable);
        // The capture button is dimmed to 30% opacity while disabled; onKeyDown also reads its
        // clickable state to decide whether the volume keys may capture.
        captureImg.setAlpha(enable ? 1F : 0.3F);
        if (enable) {
            cameraFlash.setTextColor(Color.parseColor("#FCFBFA"));
            switchCamera.setTextColor(Color.parseColor("#FCFBFA"));
        } else {
            cameraFlash.setTextColor(Color.GRAY);
            switchCamera.setTextColor(Color.GRAY);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the preview layout stable; the buttons come back only after
     * the file write succeeds.
     */
    private void enablePreviewActions(boolean enable) {
        int visibility = enable ? View.VISIBLE : View.INVISIBLE;
        cropBtnView.setVisibility(visibility);
        drawBtnView.setVisibility(visibility);
        uploadBtnView.setVisibility(visibility);
    }

    /**
     * Maps the stored string to a CameraX flash constant; null or any unknown value falls back to
     * FLASH_MODE_OFF.
     */
    private int getFlashMode() {
        String flashMode = CameraUtils.getFlashMode(CameraXActivity.this);
        int flashPref = ImageCapture.FLASH_MODE_OFF;
        if (flashMode != null) {
            switch (flashMode) {
                case "focus_off":
                    flashPref = ImageCapture.FLASH_MODE_OFF;
                    break;
                case "focus_on":
                    flashPref = ImageCapture.FLASH_MODE_ON;
                    break;
                case "focus_auto":
                    flashPref = ImageCapture.FLASH_MODE_AUTO;
                    break;
                default:
                    flashPref = ImageCapture.FLASH_MODE_OFF;
            }
        }
        return flashPref;
    }

    /**
     * Each call queues one check 5000 ms later, and only a check that finds the deadline passed
     * hides the bar. For example, shown at 100 s (deadline 105) and again at 103 s (deadline 108):
     * the first check, at 105, does nothing, and the second hides the bar at 108.
     */
    private void hideZoomSlider() {
        if (handler != null && zoomLayout != null) {
            handler.postDelayed(this::hideZoomSliderIfExpired, 5000);
        }
    }

    /**
     * Runs on the main thread after the future completes, so get() does not block. A success turns
     * the ring green for 2000 ms and a failure hides it after 1000 ms; a cancelled action throws
     * from get(), and the ring then hides after the default 2000 ms.
     */
    private void applyFocusResult() {
        int focusIndicatorInvisibleTimeout = 2000;
        try {
            focusInProgress = Boolean.FALSE;
            if (focusMeterFuture.get().isFocusSuccessful()) {
                focusView.setBackground(successFocusDrawable);
                focusIndicatorInvisibleTimeout = 2000;
            } else {
                focusIndicatorInvisibleTimeout = 1000;
            }
        } catch (Exception e) {
            errorMessage = e.getMessage();
        } finally {
            if (!focusInProgress) {
                handler.postDelayed(focusingTOInvisible, focusIndicatorInvisibleTimeout);
            }
        }
    }

    /**
     * Compares whole seconds with the deadline set by showZoomSlider.
     */
    private void hideZoomSliderIfExpired() {
        if (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) >= zoomHideTime) {
            zoomLayout.setVisibility(View.INVISIBLE);
        }
    }

    /* Stores the cropped image and shows it on the main thread. */
    private void handleCropResultInternal(CropImage.ActivityResult result) {
        // Runs on the executor thread; the preview update is posted to the main thread because
        // views may only be touched there.
        savedUri = result.getUri();
        new Handler(Looper.getMainLooper()).post(this::showCroppedPreviewInternal);
    }

    /**
     * Shows the drawn image, or a toast when the draw activity returned no Uri.
     */
    private void showDrawnPreviewInternal() {
        if (savedUri != null) {
            showPreview(savedUri);
        } else {
            Toast.makeText(this, "Draw Image onActivityResult : Fail to load Image.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the executor; the Uri comes from the result intent's data.
     */
    private void handleDrawResultInternal(Intent intent) {
        savedUri = intent.getData();
        new Handler(Looper.getMainLooper()).post(this::showDrawnPreviewInternal);
    }

    /**
     * Shows the cropped image, or a toast when the crop result carried no Uri.
     */
    private void showCroppedPreviewInternal() {
        if (savedUri != null) {
            showPreview(savedUri);
        } else {
            Toast.makeText(this, "Crop Image onActivityResult : Fail to load Image.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * ACTION_DOWN places and shows the ring, ACTION_UP starts focusing at that point, and any
     * other action returns false so it is not consumed.
     */
    private boolean handleFocusTouchInternal(View v, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            final Drawable focusDrawable = defaultFocusDrawable;
            // The ring is shifted left by half the drawable's intrinsic height and then clamped
            // inside the preview. For example, with a 100 by 100 drawable, a view at (0,0) sized
            // 1080 by 1920 and a touch at (20, 1900): x is -30, clamped to 0, and y is min(1900,
            // 1870), which is 1870.
            float eventX = (float) (motionEvent.getX() - focusDrawable.getIntrinsicHeight() / 2.0);
            float eventY = motionEvent.getY();
            float boundedLeftX = Math.max(eventX, mPreviewView.getX());
            float boundedTopY = Math.max(eventY, mPreviewView.getY());
            float x = Math.min(boundedLeftX, mPreviewView.getWidth() - focusDrawable.getIntrinsicWidth());
            float y = (float) Math.min(boundedTopY, mPreviewView.getHeight() - focusDrawable.getIntrinsicHeight() / 2.0);
            focusView.setX(x);
            focusView.setY(y);
            focusView.setBackground(focusDrawable);
            focusView.setVisibility(View.VISIBLE);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            confirmFocus(motionEvent);
        } else {
            return false;
        }
        // Redraws the main layout so the moved ring appears at once.
        mLayoutMain.invalidate();
        return true;
    }

    /**
     * Returning true consumes down and up, so the bar's own touch handling only receives the other
     * actions; both of them show the slider and restart its 5 second timeout.
     */
    private boolean handleZoomTouchInternal(View v, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_UP) {
            showZoomSlider();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Runs on the main executor once the provider future completes. A cancelled future closes the
     * activity as an error, and a failed get() closes it through dismissCameraActivity.
     */
    private void setupCameraAfterProviderReady() {
        if (!cameraProviderFuture.isCancelled()) {
            try {
                cameraProvider = cameraProviderFuture.get();

                if (cameraProvider != null) {
                    bindPreview(cameraProvider);
                    // camera is non-null only after a successful bind. The controls are then set
                    // up in this order: focus reset, touch listeners with autofocus, flash check,
                    // zoom listener, pinch detector; finally the UI is enabled and the retry count
                    // cleared.
                    if (camera != null) {
                        resetFocusView();
                        setupCameraParameters();
                        checkFlashUnitPresent();
                        setUpZoomSlider();
                        pinchToZoom();

                        enableCameraUIComponents(true);
                        cameraSetupRetryCount = 0;
                        return;
                    }
                }

                // Reached when there was no provider or nothing was bound, for example because the
                // preview had no display yet; the retry starts setup again after 50 ms.
                handler.postDelayed(this::retryCameraSetupIfPossible, 50);
            } catch (ExecutionException | InterruptedException | CancellationException e) {
                errorMessage = "Failed to start camera: : " + e.getMessage();
                dismissCameraActivity(true);
            }
        } else {
            errorMessage = "startCamera Error : cameraProviderFuture is cancelled.";
            updateCameraError(errorMessage);
        }
    }

    /**
     * The write finishes some time after the preview appeared, so the buttons are shown only if
     * the activity is alive and the review layout is still visible, for example when the user has
     * not retaken meanwhile.
     */
    private void enablePreviewActionsIfVisibleInternal() {
        if (!isDestroyed() && layoutImagePreview != null && layoutImagePreview.getVisibility() == View.VISIBLE) {
            enablePreviewActions(true);
        }
    }

    /**
     * Stores the write error and closes the activity as an error.
     */
    private void handleWriteFailureInternal(IOException exception) {
        errorMessage = exception.getLocalizedMessage();
        dismissCameraActivity(true);
    }

    /**
     * Runs on the executor thread: it writes the bitmap as a JPEG at quality 100, then reads the
     * EXIF source given to exifHelper during capture, resets any non-normal orientation and writes
     * the EXIF data into the saved file. UI follow-ups are posted to the main thread.
     */
    private void saveCapturedBitmapInternal(Bitmap bitmap) {
        try {
            savedUri = saveBitmap(this, fileImage, bitmap);
            exifHelper.readExifData();
            if (exifHelper.getOrientation() != ExifInterface.ORIENTATION_NORMAL) {
                exifHelper.resetOrientation();
            }
            // The Uri came from Uri.fromFile, so getPath() is the file system path of fileImage.
            exifHelper.createOutFile(savedUri.getPath());
            exifHelper.writeExifData();

            // Image saved
            new Handler(Looper.getMainLooper()).post(this::enablePreviewActionsIfVisibleInternal);

        } catch (IOException e) {
            new Handler(Looper.getMainLooper()).post(() -> handleWriteFailureInternal(e));
        }
    }

    /**
     * Builds the scale detector that onTouchEvent feeds. Each pinch step shows the slider and
     * multiplies the current zoom ratio by the gesture's scale factor.
     */
    private void pinchToZoom() {
        ScaleGestureDetector.SimpleOnScaleGestureListener listener =
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        try {
                            showZoomSlider();
                            LiveData<ZoomState> liveZoomState = camera.getCameraInfo().getZoomState();
                            float currentZoomRatio = Objects.requireNonNull(liveZoomState.getValue()).getZoomRatio();
                            float currentLinearZoom = Objects.requireNonNull(liveZoomState.getValue()).getLinearZoom();
                            float delta = detector.getScaleFactor();
                            // The new ratio is the current ratio times the pinch factor, for
                            // example 2.0 x 1.1 = 2.2. The bar shows the linear zoom read before
                            // this change; it is set first, so the zoom its listener sets does
                            // not undo the new ratio.
                            zoomBar.setProgress((int) (currentLinearZoom * 100));
                            camera.getCameraControl().setZoomRatio(currentZoomRatio * delta);
                        } catch (Exception e) {
                            errorMessage = "pinchToZoom error: " + e.getLocalizedMessage();
                            updateCameraError(errorMessage);
                        }
                        return true;
                    }
                };

        // Until this runs during camera setup, scaleGestureDetector is null and onTouchEvent skips
        // it.
        scaleGestureDetector = new ScaleGestureDetector(getBaseContext(), listener);

    }

    /**
     * The shutter effect of a capture, played when playShutterEffects is set; none here.
     */
    public void captureEffect() {
    }

    /**
     * Restarts the camera and returns to the capture layout; savedUri keeps the previous value
     * until the next capture replaces it.
     */
    private void reTakeImage() {
        startCamera();
        isImagePreviewShown = false;
        layoutImageCapture.setVisibility(View.VISIBLE);
        layoutImagePreview.setVisibility(View.INVISIBLE);
    }

    /**
     * Detaches the tap-to-focus and zoom bar touch handlers so touches during a capture or lens
     * switch do nothing; setupCameraParameters attaches them again after the next bind.
     */
    private void removeCameraListeners() {
        if (focusMeterFuture != null) {
            focusMeterFuture.cancel(true);
            focusView.setBackground(defaultFocusDrawable);
        }
        mPreviewView.setOnTouchListener(null);
        zoomBar.setOnTouchListener(null);
    }

    /**
     * Clears the pending flag and hides the ring at once through the shared runnable.
     */
    private void resetFocusView() {
        focusInProgress = Boolean.FALSE;
        handler.post(focusingTOInvisible);
    }

    /**
     * The count goes from 0 to 3 across three retries; on the next failure 3 > 2, so the activity
     * closes as canceled rather than as an error.
     */
    private void retryCameraSetupIfPossible() {
        if (cameraSetupRetryCount <= CAMERA_SETUP_RETRY_LIMIT) {
            cameraSetupRetryCount++;
            startCamera();
        } else {
            CameraUtils.processErrorLogEvent(CameraXActivity.this, "a", "retryCameraSetupIfPossible: exiting as camera setup couldnt be done after retrying.");
            dismissCameraActivity(false);
        }
    }

    /**
     * Saving file.
     */
    private Uri saveBitmap(final Context context, File mPhotoFile,
                           Bitmap bitmap) throws IOException {
        // Opens the file Uri through the ContentResolver and writes a JPEG at quality 100; an
        // IOException from opening, compressing or closing reaches the caller.
        OutputStream os;
        Uri saveUri;
        saveUri = Uri.fromFile(mPhotoFile);
        ContentResolver resolver = context.getContentResolver();
        os = resolver.openOutputStream(saveUri);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        os.close();

        return saveUri;
    }

    private void setZoomRatioValue(float value) {
        // One decimal place in the default locale plus "X"; for example, 5.0f gives "5.0X". The
        // content description puts the localized heading in front of the same text for screen
        // readers.
        String strValue = String.format("%.1f", value);
        String strValueX = strValue + "X";
        textZoomRatio.setText(strValueX);
        String zoomRatioHeading = getResources().getString(getResId("string", "ofsc_camera_zoom_ratio"));
        String zoomRatioHeadingFull = zoomRatioHeading+strValueX;
        textZoomRatio.setContentDescription(zoomRatioHeadingFull);
    }

    /**
     * Attach tap to focus and zoom bar touch handling, then focus once.
     */
    private void setupCameraParameters() {
        mPreviewView.setOnTouchListener(this::handleFocusTouchInternal);
        zoomBar.setOnTouchListener(this::handleZoomTouchInternal);
        autoFocus();
    }

    /**
     * Discard restarts the camera through reTakeImage; cancel only dismisses the dialog and keeps
     * the review open.
     */
    private void showAlertDialog() {
        new AlertDialog.Builder(this, getResId("style", "CustomAlertDialog"))
                .setMessage(getString(getResId("string", "preview_close")))
                .setPositiveButton(getResId("string", "alert_discard"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        reTakeImage();

                    }
                }).setNegativeButton(getResId("string", "alert_cancel"), null).show();
    }

    /**
     * Releases the camera first, since review does not need it. Clearing both the Uri and the
     * bitmap before setting the new Uri keeps the previous image from flashing in the slot.
     */
    private void showPreview(Uri imgUri) {
        shutDownCameraProvider();
        isImagePreviewShown = true;
        layoutImageCapture.setVisibility(View.INVISIBLE);
        layoutImagePreview.setVisibility(View.VISIBLE);
        imgImagePreview.setVisibility(View.VISIBLE);
        imgImagePreview.setImageURI(null);
        imgImagePreview.setImageBitmap(null);// Prevents showing dom cached saved image while loading new image into slot.
        imgImagePreview.setImageURI(imgUri);
        imgImagePreview.invalidate();
    }

    /**
     * Sets the deadline to the current second plus 5, then queues a check.
     */
    private void showZoomSlider() {
        zoomLayout.setVisibility(View.VISIBLE);
        zoomHideTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + 5 /*seconds timeout*/;
        hideZoomSlider();
    }

    /**
     * After shutdown() the executor accepts no new tasks until onResume creates a new one; tasks
     * already queued still run.
     */
    protected void shutDownCamera() {
        if (errorMessage != null && !errorMessage.equals("")) {
            CameraUtils.processErrorLogEvent(CameraXActivity.this, "a", errorMessage);
        }

        shutDownCameraProvider();

        ExecutorService cameraExecutor = executor;
        if (cameraExecutor != null) {
            cameraExecutor.shutdown();
        }
    }

    /**
     * A future still pending is cancelled, and any bound use cases are unbound, which releases the
     * camera.
     */
    public void shutDownCameraProvider() {
        if (cameraProviderFuture != null && !cameraProviderFuture.isDone()) {
            cameraProviderFuture.cancel(true);
        }
        if (cameraProvider != null) {
            // shutdown camera
            cameraProvider.unbindAll();
        }
    }

    /**
     * Requests the camera provider and binds the preview once it is ready.
     */
    protected void startCamera() {
        try {
            // The controls stay disabled, and the review buttons hidden, until
            // setupCameraAfterProviderReady finishes a successful bind.
            enableCameraUIComponents(false);

            // getInstance returns a future; the listener runs on the main executor because setup
            // touches views.
            cameraProviderFuture = ProcessCameraProvider.getInstance(this);
            cameraProviderFuture.addListener(this::setupCameraAfterProviderReady,
                    ContextCompat.getMainExecutor(this));
            enablePreviewActions(false);
        } catch (Exception e) {
            errorMessage = "Closing camera as exception in startCamera: " + e.getMessage();
            dismissCameraActivity(true);
        }
    }

    /**
     * Releases the camera, rewrites EXIF into the file at the Uri's path, then returns the Uri as
     * the result data with RESULT_OK. A null Uri does nothing and leaves the activity open.
     */
    private void successTakePhoto(Uri uri) {
        shutDownCamera();
        if (uri != null) {
            if (exifHelper != null) {
                try {
                    if (exifHelper.getOrientation() != ExifInterface.ORIENTATION_NORMAL) {
                        exifHelper.resetOrientation();
                    }
                    exifHelper.createOutFile(uri.getPath());
                    exifHelper.writeExifData();
                } catch (IOException e) {
                    e.getMessage();
                    CameraUtils.processErrorLogEvent(CameraXActivity.this, "a", e.getMessage());
                }
            }
            Intent outIntent = new Intent();
            outIntent.setData(uri);
            setResult(RESULT_OK, outIntent);
            finish();
        }
    }

    /**
     * Initiate photo capture.
     */
    private void takePhoto() {
        // Focus and zoom touches are detached and the buttons disabled before the capture, so a
        // second capture cannot start while one is in flight.
        removeCameraListeners();
        enableCameraUIComponents(false);
        // Create timestamped output file to hold the image
        @SuppressLint("SimpleDateFormat") DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // The name has fourteen digits running from year to second; the US locale keeps the digits
        // ASCII. It is placed in the directory CameraUtils gives for the batch.
        fileImage = new File(CameraUtils.getBatchDirectoryName(this),
                df.format(new Date()) + ".jpg");
        boolean isFrontLens;
        // Read now, on the main thread, because lensFacing could change before the callback runs.
        isFrontLens = lensFacing == CameraSelector.DEFAULT_FRONT_CAMERA;

        // The preview size is read here, on the main thread, and used later to build the preview
        // bitmap.
        int previewWidth = mPreviewView.getWidth();
        int previewHeight = mPreviewView.getHeight();
        // Callbacks run on executor; onCaptureSuccess gets the frame in memory, and this class
        // writes the file itself.
        imageCapture.takePicture(executor, new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(@NonNull ImageProxy image) {

                // A frame that arrives after the activity began closing is left untouched.
                if (!isFinishing() && !isDestroyed()) {
                    exifHelper = new ExifHelper();
                    // Extracted on the executor thread; the same bytes feed both the bitmap and
                    // the EXIF source.
                    byte[] imageBytes =
                            CameraUtils.imageProxyToBytes(image);
                    // The main-thread part releases the camera, shows the converted bitmap, hides
                    // the loader, queues the file write, re-enables the UI and logs the duration
                    // when it exceeds the threshold. Any failure closes the activity as an error.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            shutDownCameraProvider();
                            Bitmap bitmap =
                                    CameraUtils.imageProxyToBitmap(image, imageBytes, previewWidth, previewHeight,
                                            isFrontLens);
                            showPreview(bitmap);

                            hideProgress();
                            // The write is queued on the executor. While that is the same
                            // single-thread executor still running onCaptureSuccess, the write
                            // cannot start until createInFile below has given exifHelper its EXIF
                            // source.
                            writeCapturedImageToFile(bitmap);
                            enableCameraUIComponents(true);
                            int photoTakenDuration = calculatePhotoTakenDuration();
                            if (photoTakenDuration > CameraUtils.IMAGE_CAPTURE_THRESHOLD_IN_MILLISECONDS) {
                                CameraUtils.processImageCaptureDurationLogEvent(getApplicationContext(), "a", String.valueOf(photoTakenDuration));
                            }
                        } catch (Exception e) {
                            errorMessage = "takePicture onCaptureSuccess " + e.getMessage();
                            updateCameraError(errorMessage);
                        }

                    });
                    ExifInterface exifInterface =
                            CameraUtils.exifFromProxy(imageBytes);
                    exifInterface.getAttribute(ExifInterface.TAG_MAKE);
                    exifInterface.getAttribute(ExifInterface.TAG_F_NUMBER);

                    // Hands the parsed EXIF of the captured frame to exifHelper, which
                    // saveCapturedBitmapInternal reads back later.
                    exifHelper.createInFile(exifInterface);
                }

            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    errorMessage = "takePicture onError " + exception.getMessage();
                    updateCameraError(errorMessage);
                });
            }
        });

    }

    /**
     * Off and any unknown value show the on/off view with the off glyph, on shows the same view
     * with the on glyph, and auto shows only the separate auto view. A null mode changes nothing.
     */
    private void updateFlashModeIcon() {
        String flashMode = CameraUtils.getFlashMode(CameraXActivity.this);
        if (flashMode != null) {
            switch (flashMode) {
                case "focus_off":
                default:
                    txtFlashMode.setVisibility(View.VISIBLE);
                    txtFlashModeAuto.setVisibility(View.GONE);
                    txtFlashMode.setText(Html.fromHtml("&#xf26b;"));
                    String flashOff = getResources().getString(getResId("string", "ofsc_camera_flash_off"));
                    txtFlashMode.setContentDescription(flashOff);
                    break;
                case "focus_on":
                    txtFlashMode.setVisibility(View.VISIBLE);
                    txtFlashModeAuto.setVisibility(View.GONE);
                    txtFlashMode.setText(Html.fromHtml("&#xf26c;"));
                    String flashOn = getResources().getString(getResId("string", "ofsc_camera_flash_on"));
                    txtFlashMode.setContentDescription(flashOn);
                    break;
                case "focus_auto":
                    txtFlashMode.setVisibility(View.GONE);
                    txtFlashModeAuto.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Records the invoke time, which calculatePhotoTakenDuration measures from, and shows the
     * loader before the capture starts.
     */
    public void capturePhoto() {
        if (!isFinishing() && !isDestroyed()) {
            cameraInvokeTime = Calendar.getInstance().getTime();

            showProgress();
            takePhoto();
        }
    }

    /**
     * Crop and draw results are handled on the executor, which posts the preview update back to
     * the main thread; failures only store errorMessage and leave the review as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(intent);

            if (resultCode == RESULT_OK) {
                // The result object is read here, on the main thread, and only the Uri handling is
                // moved to the executor.
                executor.execute(() -> handleCropResultInternal(result)); // async
            } else if (resultCode == com.canhub.cropper.CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                errorMessage = result.getError().getMessage();
            }
        } else if (requestCode == CameraUtils.DRAW_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (intent != null && resultCode == RESULT_OK) {
                executor.execute(() -> handleDrawResultInternal(intent));
            } else if (resultCode == RESULT_CANCELED) {
                errorMessage = "Draw Image onActivityResult RESULT_CANCELED.";
            } else {
                errorMessage = "Draw Image onActivityResult : Unknown error";
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // During review, back asks before discarding the image; otherwise it closes as canceled.
        if (isImagePreviewShown) {
            showAlertDialog();
        } else {
            dismissCameraActivity(false);
        }
    }

    /**
     * Returns the captured image to the caller.
     *
     * @param view The calling {@link View}.
     */
    public void onConfirmImageListener(View view) {
        // savedUri stays null until the first write finishes, so confirming earlier shows a toast
        // instead.
        if (savedUri != null) {
            successTakePhoto(savedUri);
        } else {
            Toast.makeText(view.getContext(), "onConfirmImageListener : Fail to load Image.", Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All resources are looked up by name through getResId at run time; an unknown name gives
        // id 0 and the lookup fails.
        setContentView(getResId("layout", "activity_camerax"));

        mLayoutMain = findViewById(getResId("id", "layoutMain"));
        mPreviewView = findViewById(getResId("id", "camera"));
        txtFlashMode = findViewById(getResId("id", "txtFlashMode")); // Flash Off/On
        txtFlashModeAuto = findViewById(getResId("id", "txtFlashModeAuto"));// FlashAuto
        switchCamera = findViewById(getResId("id", "txtSwapFront")); // Camera flip
        zoomLayout = findViewById(getResId("id", "zoomLayout")); // Seek bar and Zoom ration text holder
        zoomBar = findViewById(getResId("id", "zoomBar")); // SeekBar
        textZoomRatio = findViewById(getResId("id", "textZoomRatio")); // Zoom ratio text
        focusView = findViewById(getResId("id", "focus")); // Auto Focus View
        captureImg = findViewById(getResId("id", "captureImg")); // Capture button

        imgLoader = findViewById(getResId("id", "imgLoader"));

        layoutImageCapture = findViewById(getResId("id", "layoutImageCapture"));
        layoutImagePreview = findViewById(getResId("id", "layoutImagePreview"));
        imgImagePreview = findViewById(getResId("id", "imgImagePreview"));
        imgCameraLoader = findViewById(getResId("id", "imgCameraLoader"));
        cropBtnView = findViewById(getResId("id", "imgBtnCrop"));
        drawBtnView = findViewById(getResId("id", "imgBtnDraw"));
        uploadBtnView = findViewById(getResId("id", "imgBtnConfirm"));

        // The bar runs from 0 to 100, which setUpZoomSlider divides by 100 to get a linear zoom
        // from 0 to 1.
        zoomBar.setMax(100);
        zoomBar.setProgress(0);

        successFocusDrawable = ContextCompat.getDrawable(getApplicationContext(), getResId("drawable", "tap_focus_green"));
        defaultFocusDrawable = ContextCompat.getDrawable(getApplicationContext(), getResId("drawable", "tap_focus"));

        // Readings in the gaps 30 to 59, 120 to 149, 210 to 239 and 300 to 329 keep the previous
        // bucket, so the target rotation does not flip near diagonals; for example, 45 degrees
        // changes nothing. An unknown orientation of -1, reported for a flat device, is below 30
        // and counts as portrait normal.
        orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Monitors orientation values to determine the target rotation value
                if (orientation >= 330 || orientation < 30) {
                    currentOrientation = ORIENTATION_PORTRAIT_NORMAL;
                } else if (orientation >= 60 && orientation < 120) {
                    currentOrientation = ORIENTATION_LANDSCAPE_NORMAL;
                } else if (orientation >= 150 && orientation < 210) {
                    currentOrientation = ORIENTATION_PORTRAIT_INVERTED;
                } else if (orientation >= 240 && orientation < 300) {
                    currentOrientation = ORIENTATION_LANDSCAPE_INVERTED;
                }

                // Reapplied on every reading, even when the bucket did not change.
                setImageCaptureTargetRotation();
            }
        };
        orientationEventListener.enable();
    }

    /**
     * Records the lens in the static flag before the crop activity starts on savedUri; its result
     * returns through onActivityResult.
     */
    public void onCropImageListener(View view) {
        if (lensFacing == CameraSelector.DEFAULT_FRONT_CAMERA) {
            isFrontLensing = true;
        } else {
            isFrontLensing = false;
        }
        if (savedUri != null) {

            CropImage.activity(savedUri).start(this);

        } else {
            Toast.makeText(view.getContext(), "onCropImageListener : Fail to load Image.", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Starts draw activity with the drawing view.
     *
     * @param view The calling {@link View}.
     */
    public void onDrawImageListener(View view) {
        // Passes savedUri to DrawOverActivity inside a bundle; the result comes back with
        // DRAW_IMAGE_ACTIVITY_REQUEST_CODE.
        if (savedUri != null) {

            Intent intent = new Intent();
            intent.setClass(view.getContext(), DrawOverActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("DRAW_IMAGE_EXTRA_SOURCE", savedUri);
            intent.putExtra("DRAW_IMAGE_EXTRA_BUNDLE", bundle);
            startActivityForResult(intent, CameraUtils.DRAW_IMAGE_ACTIVITY_REQUEST_CODE);
        } else {
            Toast.makeText(view.getContext(), "onDrawImageListener : Fail to load Image.", Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Sets the flash mode to auto.
     *
     * @param view The calling {@link View}.
     */
    public void onFlashAutoHandler(View view) {
        // Sets the mode on the capture use case, stores it through CameraUtils for later binds and
        // refreshes the icon; without a flash unit nothing changes.
        try {
            if (camera.getCameraInfo().hasFlashUnit()) {
                imageCapture.setFlashMode(ImageCapture.FLASH_MODE_AUTO);
                CameraUtils.setFlashMode(CameraXActivity.this, "focus_auto");
                updateFlashModeIcon();
            }
        } catch (Exception e) {
            errorMessage = "onFlashAutoHandler error: " + e.getLocalizedMessage();
            updateCameraError(errorMessage);
        }
    }

    /**
     * Toggle flash mode on any button click
     *
     * @param view The calling {@link View}.
     */
    public void onFlashListener(View view) {

        // Cycles the stored mode from off to on, from on to auto and from auto to off; any other
        // value goes to off. Both controls are hidden first, and the chosen handler's icon update
        // shows the right one.
        try {
            if (camera.getCameraInfo().hasFlashUnit()) {
                txtFlashMode.setVisibility(View.INVISIBLE);
                txtFlashModeAuto.setVisibility(View.GONE);

                String flashMode = CameraUtils.getFlashMode(CameraXActivity.this);
                switch (flashMode) {
                    case "focus_off":
                        onFlashOnHandler(view);
                        break;
                    case "focus_on":
                        onFlashAutoHandler(view);
                        break;
                    case "focus_auto":
                        onFlashOffHandler(view);
                        break;
                    default:
                        onFlashOffHandler(view);
                        break;
                }
            }
        } catch (Exception e) {
            errorMessage = "onFlashListener error: " + e.getLocalizedMessage();
            updateCameraError(errorMessage);
        }
    }

    /**
     * Set the flash mode to off.
     *
     * @param view The calling {@link View}.
     */
    public void onFlashOffHandler(View view) {
        // Same steps as the auto handler, with flash off.
        try {
            if (camera.getCameraInfo().hasFlashUnit()) {
                imageCapture.setFlashMode(ImageCapture.FLASH_MODE_OFF);
                CameraUtils.setFlashMode(CameraXActivity.this, "focus_off");
                updateFlashModeIcon();
            }
        } catch (Exception e) {
            errorMessage = "onFlashOffHandler error: " + e.getLocalizedMessage();
            updateCameraError(errorMessage);
        }
    }

    /**
     * Set the flash mode to on.
     *
     * @param view The calling {@link View}.
     */
    public void onFlashOnHandler(View view) {
        // Same steps as the auto handler, with flash on.
        try {
            if (camera.getCameraInfo().hasFlashUnit()) {
                imageCapture.setFlashMode(ImageCapture.FLASH_MODE_ON);
                CameraUtils.setFlashMode(CameraXActivity.this, "focus_on");
                updateFlashModeIcon();
            }
        } catch (Exception e) {
            errorMessage = "onFlashOnHandler error: " + e.getLocalizedMessage();
            updateCameraError(errorMessage);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // volume keys capture only while the camera view is shown
        if (!isImagePreviewShown && captureImg.isClickable()) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                    || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                // capture photo itself
                capturePhoto();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // Stops orientation updates and releases the camera while in the background; onResume
        // binds again.
        super.onPause();
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
        shutDownCameraProvider();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults
    ) {
        // Starts the camera once every permission is granted; a refusal shows the message and
        // closes as an error.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == CameraUtils.REQUEST_CODE_PERMISSIONS) {
            if (CameraUtils.allPermissionsGranted(CameraXActivity.this)) {
                startCamera();
            } else {
                errorMessage = getString(getResId("string", "camera_permission"));
                Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
                dismissCameraActivity(true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new single-thread executor is created on every resume, because shutDownCamera() shuts
        // the previous one down. A previous one still running is shut down (its queued work still
        // runs), so no idle thread is left behind.
        if (executor != null) {
            executor.shutdown();
        }
        // The capture callbacks, file writes and crop or draw handling all depend on this single
        // thread.
        executor = Executors.newFixedThreadPool(1);
        // onPause() disables the orientation listener that onCreate() enabled.
        if (orientationEventListener != null) {
            orientationEventListener.enable();
        }

        // Without permissions, the camera starts from onRequestPermissionsResult instead of here.
        if (!CameraUtils.allPermissionsGranted(CameraXActivity.this)) {
            ActivityCompat.requestPermissions(this, CameraUtils.getWritePermissionAttributes(), CameraUtils.REQUEST_CODE_PERMISSIONS);
        } else {
            // During review the camera stays unbound so the reviewed image stays on screen.
            if (!isImagePreviewShown) {
                startCamera();
            }
        }

        // The startup loader is hidden after a fixed 1000 ms, whether or not setup has finished.
        new Handler().postDelayed(this::hideCameraLoaderView,
                1000);
    }

    /**
     * Switch between front and back camera.
     *
     * @param view The calling {@link View}.
     */
    public void onSwapFrontListener(View view) {
        // Detaches the touch handlers, flips between the two default selectors and rebinds through
        // startCamera, which unbinds the old lens first.
        removeCameraListeners();
        if (lensFacing == CameraSelector.DEFAULT_FRONT_CAMERA) {
            lensFacing = CameraSelector.DEFAULT_BACK_CAMERA;
        } else if (lensFacing == CameraSelector.DEFAULT_BACK_CAMERA) {
            lensFacing = CameraSelector.DEFAULT_FRONT_CAMERA;
        }

        startCamera();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no child view consumed reach the activity, and only those feed the
        // pinch detector.
        if (scaleGestureDetector != null) {
            scaleGestureDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    private void showPreview(Bitmap bitmap) {
        // Unlike the Uri version it does not release the camera; takePhoto's main-thread step does
        // that before calling it.
        isImagePreviewShown = true;
        layoutImageCapture.setVisibility(View.INVISIBLE);
        layoutImagePreview.setVisibility(View.VISIBLE);
        imgImagePreview.setVisibility(View.VISIBLE);
        imgImagePreview.setImageBitmap(null);
        imgImagePreview.setImageURI(null);// Prevents showing dom cached saved image while loading new image into slot.
        imgImagePreview.setImageBitmap(bitmap);
        imgImagePreview.invalidate();
    }

    /* Looks up a resource id by its type and name. */
    protected int getResId(String resPath, String resName) {
        // Returns 0 when no resource of that type and name exists in the app's package.
        return getResources().getIdentifier(resName, resPath, getPackageName());
    }

    void hideProgress() {
        // Hides the capture loader that showProgress shows.
        if (imgLoader != null) {
            imgLoader.setVisibility(View.GONE);
        }
    }

    private void hideCameraLoaderView() {
        if (imgCameraLoader != null) {
            imgCameraLoader.setVisibility(View.GONE);
        }
    }

    private void setUpZoomSlider() {
        // Progress is divided by 100 to get the linear zoom and the label shows ten times that
        // value; for example, progress 35 sets linear zoom 0.35 and the label "3.5X". Progress 0
        // skips both, but still shows the slider.
        zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                final float value = (float) progress / 100;
                try {
                    if (value > 0) {
                        camera.getCameraControl().setLinearZoom(value);
                        setZoomRatioValue(value * 10);
                    }

                    showZoomSlider();
                } catch (Exception e) {
                    errorMessage = "setUpZoomSlider error: " + e.getLocalizedMessage();
                    updateCameraError(errorMessage);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Shows progress loader
     */
    private void showProgress() {
        // Shown by capturePhoto and hidden in the main-thread step after a capture.
        if (imgLoader != null) {
            imgLoader.setVisibility(View.VISIBLE);
        }
    }

    private void updateCameraError(String errorMessage) {
        // Closes the activity as an error. The callers store the message in the errorMessage field
        // beforehand, and shutDownCamera logs it.
        dismissCameraActivity(true);
    }

    void writeCapturedImageToFile(Bitmap bitmap) {
        // Queued on the single executor thread so compression and disk I/O stay off the main
        // thread.
        executor.execute(() -> saveCapturedBitmapInternal(bitmap));
    }

    /**
     * Initiate photo capture.
     *
     * @param view View.
     */
    public void onCapturePhotoListener(View view) {
        // Same path as the volume-key capture.
        capturePhoto();

    }

    /**
     * Close current activity.
     *
     * @param view View.
     */
    public void onCloseCameraListener(View view) {
        // Closes as canceled, releasing the camera first.
        dismissCameraActivity(false);
    }

    public void onClosePreviewListener(View view) {
        // Asks before discarding the reviewed image, as back does.
        showAlertDialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
    }
}
