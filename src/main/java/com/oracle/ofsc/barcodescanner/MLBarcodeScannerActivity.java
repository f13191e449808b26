/*
 * Runs a full-screen camera preview that scans every analysed frame for barcodes of any format
 * with ML Kit and returns to the caller through setResult. The camera is started once the preview
 * view is attached, or by onResume after a pause, and only when the camera permission is held;
 * otherwise the permission is requested and the permission callback starts it. startCamera asks
 * CameraX for its provider, and bindCameraUseCases binds a preview and an image-analysis use case
 * whose frames arrive in analyze on a background executor. The paused flag, the torch state and
 * the shared "barcode.scan" preference link these steps across pauses. Each exit path (error,
 * close button, back) closes the scanner client, and the error and close paths also stop the
 * camera.
 */
package com.oracle.ofsc.barcodescanner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.Image;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.BarcodeLayoutListener;
import unnamed.PreviewOverlayView;
import unnamed.ScanLogger;
import unnamed.ProviderReadyListener;
import unnamed.ImageProxyCloser;
import unnamed.FailureListener;
import unnamed.BarcodeSuccessListener;

/**
 * ML Kit Barcode Scanner Implementation. This activity implements a scanning preview that checks for barcodes
 * and returns the results to the caller.
 */
public class MLBarcodeScannerActivity extends AppCompatActivity implements ImageAnalysis.Analyzer {

    /**
     * Error and close results both use this code; callers tell them apart by the "barcode_error"
     * extra that only finishWithError adds.
     */
    public static final int RESULT_CODE = RESULT_CANCELED;

    public InputImage inputImage;
    public com.google.mlkit.vision.barcode.BarcodeScanner barcodeScanner;
    public ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    public Camera camera;
    public CameraSelector cameraSelector;
    public Preview preview;
    public ImageAnalysis imageAnalysis;
    public ProcessCameraProvider cameraProvider;
    public ExecutorService executor;
    public PreviewView previewView;
    public Barcode lastBarcode = null;
    /**
     * Set to false by analyze on each frame.
     */
    public boolean analysisInProgress = false;
    public boolean torchOn = false;
    /**
     * Set by onPause and cleared in onCreate; it decides whether the attach listener or onResume
     * starts the camera.
     */
    public boolean paused = false;
    public PreviewOverlayView overlayView;
    public TextView statusView;
    public TextView promptView;
    public ImageButton torchButton;
    public LinearLayout scanningLayout;
    public int scanningLayoutWidth = 0;
    public int scanningLayoutHeight = 0;
    public int statusBarHeight = 0;
    public double centreMarkX = 0, centreMarkY = 0;
    public final HashMap<Barcode, Integer> barcodeCounts = new HashMap<>();
    public int unusedCounter = 0;
    public long lastScanTime = 0;
    public HashMap<String, Integer> resIds;

    public ImageView centreMarkView;

    /**
     * @param savedInstanceState
     * {@inheritDoc}
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout and ids are looked up by name at runtime, so they come from whatever resources
        // the running package holds; an unknown name resolves to 0.
        setContentView(getResId("layout", "activity_ml_barcode_scanner"));
        previewView = findViewById(getResId("id", "previewView"));
        scanningLayout = findViewById(getResId("id", "layoutScanningView"));
        centreMarkView = findViewById(getResId("id", "imgCentreMark"));

        paused = false;
        overlayView = new PreviewOverlayView(this);

        resIds = new HashMap<>();

        // Starting from the attach callback means the preview view has a display by then, which
        // bindCameraUseCases needs for screen metrics and rotation. After a pause this listener
        // does nothing and onResume restarts the camera instead.
        previewView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public final void onViewAttachedToWindow(View view) {
                MLBarcodeScannerActivity activity = MLBarcodeScannerActivity.this;
                if (!activity.paused) {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) {
                        activity.startCamera();
                    } else {
                        // Request code 1001 is the one onRequestPermissionsResult checks before
                        // starting the camera.
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 1001);
                    }
                }
            }

            @Override
            public final void onViewDetachedFromWindow(View view) {}
        });
        torchButton = findViewById(getResId("id", "switch_torch"));
        statusView = findViewById(getResId("id", "barcode_status_view"));
        promptView = findViewById(getResId("id", "barcode_scanner_prompt"));
        // The torch button is shown only when the device has a flash and the caller passes
        // "ofs_showTorchButton" as true; the extra defaults to false.
        if (!getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) || !getIntent().getBooleanExtra("ofs_showTorchButton", false)) {
            torchButton.setVisibility(View.GONE);
        }
        statusView.setVisibility(View.GONE);
        // A missing prompt extra shows as empty text rather than failing.
        String prompt = getIntent().getStringExtra("ofs_prompt");
        if (prompt == null) {
            prompt = "";
        }
        promptView.setText(prompt);
        // The overlay is added above the inflated layout and fills the whole window.
        this.addContentView(overlayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * getIdentifier takes name before type, the reverse of this helper's parameter order.
     */
    public final int getResId(String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }


    /**
     * onResume
     * {@inheritDoc}
     */


    @Override
    public final void onResume() {

        super.onResume();

        // A new BarcodeLayoutListener is registered on the scanning layout on every resume.
        scanningLayout
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new BarcodeLayoutListener(this)

                );

        // Only a resume that follows onPause restarts the camera here; the first start comes from
        // the attach listener.
        if (paused) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1001);
            }
        }
    }

    /**
     * onPause() Cleanup
     * {@inheritDoc}
     */

    @Override
    public final void onPause() {
        super.onPause();
        // The camera is released before the flag is set, so the next onResume binds it again from
        // scratch.
        this.shutDownCameraProvider();
        paused = true;
    }

    /**
     * startCamera()
     * Method to start the camera of the device and bind image analysis and preview use cases.
     */

    public final void startCamera() {
        // Used to bind the lifecycle of cameras to the lifecycle owner
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        // The back camera is always used.
        cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
        // The listener runs on the main thread once the provider future completes.
        cameraProviderFuture.addListener(
                new ProviderReadyListener(this, 0),
                ContextCompat.getMainExecutor(this)
        );
    }

    /**
     * bindCameraUseCases()
     * Method to bind image analysis and preview use cases.
     */
    public final void bindCameraUseCases() {

        // Nothing is bound while cameraProvider is null, so the whole method does nothing until
        // the provider is available.
        if (cameraProvider != null) {

            // Unbind all use cases before binding them again.
            cameraProvider.unbindAll();

            if (cameraProvider == null || previewView == null) {
                finishWithError("bindPreviewUseCase : Camera provider is null");
            }

            if (preview != null) {
                cameraProvider.unbind(preview);
            }

            DisplayMetrics displayMetrics = new DisplayMetrics();
            // Without a display the preview is skipped, camera stays unset, and setTorch later has
            // no effect.
            if (previewView != null && previewView.getDisplay() != null) {

                previewView.getDisplay().getRealMetrics(displayMetrics);
                int screenWidth = displayMetrics.widthPixels;
                int screenHeight = displayMetrics.heightPixels;
                Preview.Builder builder = new Preview.Builder();
                try {
                    // Example: a 1080 x 2340 portrait screen asks for a 1080 x 2340 preview;
                    // CameraX then picks the closest size the camera supports.
                    int rotation = previewView.getDisplay().getRotation();
                    builder.setTargetRotation(rotation);
                    Size screenSize = new Size(screenWidth, screenHeight);
                    builder.setTargetResolution(screenSize);
                } catch (NullPointerException e) {
                    // If the display calls throw, the preview falls back to rotation 0 with no
                    // target resolution.
                    builder.setTargetRotation(Surface.ROTATION_0);
                }
                // Build the preview use case and attach it to the preview view's surface.
                preview = builder.build();

                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                try {
                    camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview);
                    // The torch comes on if the device has a flash and any one holds: the user
                    // turned it on earlier in this screen, the caller passed "ofs_torchOn", or
                    // setTorch saved it as on last time. The button's description names the action
                    // it will perform next, so a lit torch gets the "torch off" label.
                    if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && (torchOn || getIntent().getBooleanExtra("ofs_torchOn", false) || getSharedPreferences("barcode.scan", Context.MODE_PRIVATE).getBoolean("barcode-focus-key", false))) {
                        String label = getString(getResId("string", "ofsc_mobile_barcodescanner_torch_off"));
                        torchButton.setContentDescription(label);
                        setTorch(true);
                    } else {
                        String label = getString(getResId("string", "ofsc_mobile_barcodescanner_torch_on"));
                        torchButton.setContentDescription(label);
                        setTorch(false);
                    }

                } catch (Exception e) {
                    // Binding failures are logged and end the screen with the message.
                    String exception = "invokeBarcodeScan bindPreviewUseCase :" + e.getLocalizedMessage();
                    ScanLogger.log(exception);
                    finishWithError(exception);
                }
            }

            try {

                if (cameraProvider == null || previewView == null) {
                    finishWithError("bindPreviewUseCase : Camera provider is null");
                }

                if (imageAnalysis != null) {
                    cameraProvider.unbind(imageAnalysis);
                }

                DisplayMetrics analysisMetrics = new DisplayMetrics();
                if (previewView != null && previewView.getDisplay() != null) {

                    previewView.getDisplay().getRealMetrics(analysisMetrics);

                    // get screen metrics for image analysis binding.
                    int screenWidth = analysisMetrics.widthPixels;
                    int screenHeight = analysisMetrics.heightPixels;

                    // A new single-thread executor is made on each bind; shutDownCameraProvider
                    // shuts it down.
                    executor = Executors.newSingleThreadExecutor();

                    ImageAnalysis.Builder builder = new ImageAnalysis.Builder();


                    Size screenSize = new Size(screenWidth, screenHeight);
                    builder.setTargetResolution(screenSize);


                    // Frames that arrive while the analyser is busy are dropped and only the
                    // newest waits, so slow scanning never queues old frames.
                    builder.setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST);
                    // Set output image rotation.
                    int rotation = previewView.getDisplay().getRotation();

                    builder.setTargetRotation(rotation);

                    imageAnalysis = builder.build();
                    imageAnalysis.setAnalyzer(executor, this);

                    // Analysis is bound in a second call; the Camera kept for torch control comes
                    // from the preview bind only.
                    cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis);
                }
            } catch (IllegalStateException | IllegalArgumentException e) {
                // Illegal-state and illegal-argument failures end the screen without being logged;
                // any other exception is logged first.
                finishWithError("invokeBarcodeScan - bindImageAnalysisUseCase Illegal error : " + e.getLocalizedMessage());
            } catch (Exception e) {
                String exception = "invokeBarcodeScan - bindImageAnalysisUseCase exception :" + e.getLocalizedMessage();
                ScanLogger.log(exception);
                finishWithError(exception);
            }
        }
    }


    /**
     * analyze()
     * Method to parse the input image and check for barcode data.
     * {@inheritDoc}
     */
    @Override
    @SuppressLint("UnsafeOptInUsageError")
    public final void analyze(ImageProxy imageProxy) {
        try {

            // getImage needs the opt-in that the suppressed lint warning covers.
            Image mediaImage = imageProxy.getImage();

            if (mediaImage == null) {
                imageProxy.close();
                finishWithError("Image proxy is null.");
                return;
            }

            if (getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_PORTRAIT) {
                // In portrait the frame's height spans the view's width, so the ratios cross the
                // dimensions. Example: a 1080 x 2340 view with a 640 x 480 frame gives widthRatio
                // 1080 / 480 = 2.25 and heightRatio 2340 / 640 = 3.66, kept in static ScanLogger
                // fields.
                ScanLogger.widthRatio = (float) previewView.getWidth() / imageProxy.getHeight();
                ScanLogger.heightRatio = (float) previewView.getHeight() / imageProxy.getWidth();
            }
            // Passing the frame's rotation lets ML Kit read the image upright whatever the sensor
            // orientation.
            inputImage = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());

            analysisInProgress = false;

            if (inputImage != null) {
                // The options are built on every frame but only used the first time, when the
                // client is created.
                BarcodeScannerOptions options =
                        new BarcodeScannerOptions.Builder()
                                .setBarcodeFormats(
                                        Barcode.FORMAT_ALL_FORMATS)
                                .build();

                // One scanner client serves every frame; it is closed when the screen finishes.
                if (barcodeScanner == null) {
                    barcodeScanner = BarcodeScanning.getClient(options);
                }

                // The success listener gets the activity; the same proxy is handed to an
                // ImageProxyCloser for both cancellation and completion, and completion follows
                // both success and failure.
                barcodeScanner.process(inputImage)

                        .addOnSuccessListener(new BarcodeSuccessListener(this, 26))

                        .addOnCanceledListener(new ImageProxyCloser(imageProxy))

                        .addOnFailureListener(new FailureListener(20))

                        .addOnCompleteListener(new ImageProxyCloser(imageProxy));
            } else {

                // Close the media image and the image proxy.
                mediaImage.close();
                imageProxy.close();
            }
        } catch (Exception e) {
            // Any exception while analysing ends the screen with its message as the error.
            finishWithError(e.getLocalizedMessage());
        }
    }


    /**
     * finishWithError()
     */
    public final void finishWithError(String error) {

        // The scanner client is closed and the camera released, and the message goes back in the
        // "barcode_error" extra.
        if (barcodeScanner != null) {
            barcodeScanner.close();
        }
        shutDownCameraProvider();
        Intent intent = new Intent();
        intent.putExtra("barcode_error", error);
        setResult(RESULT_CODE, intent);
        finish();
    }

    /**
     * Does the same cleanup as finishWithError but returns an empty intent, so the caller sees no
     * error extra.
     */
    public void onCloseScanListener(View view) {
        if (barcodeScanner != null) {
            barcodeScanner.close();
        }
        shutDownCameraProvider();
        setResult(RESULT_CODE, new Intent());
        finish();
    }

    // Should also close the barcode scanner if back button pressed
    @Override
    public final void onBackPressed() {
        // Only the scanner is closed here; the camera is released when onPause runs as the
        // activity leaves.
        if (barcodeScanner != null) {
            barcodeScanner.close();
        }
        super.onBackPressed();
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array (a request the system interrupted) counts as denied.
        for (int result : grantResults.length > 0 ? grantResults : new int[]{PackageManager.PERMISSION_DENIED}) {
            if (result == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Only the camera request code 1001 starts the camera.
        if (requestCode == 1001) {
            // Start camera and bind it to the UI's surfaceView
            startCamera();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public final void shutDownCameraProvider() {

        // A provider request still in flight is cancelled so it no longer completes normally.
        if (cameraProviderFuture != null && !cameraProviderFuture.isDone()) {

            // Cancel the future.
            cameraProviderFuture.cancel(true);
        }

        // Unbinding releases the camera and stops both preview and analysis.
        if (cameraProvider != null) {

            // Unbind all use cases
            cameraProvider.unbindAll();
        }

        // The executor stops taking new analysis work; bindCameraUseCases makes a fresh one next
        // time.
        if (executor != null) {

            // Shutdown executor
            executor.shutdown();
        }

    }

    /**
     * The torch state is read from the button's description: if it equals the "torch on" label the
     * torch is off, so it is turned on and the label flips. torchOn is kept so the next bind
     * restores the same state.
     */
    public void onFlashListener(View view) {
        String torchOnLabel = getString(getResId("string", "ofsc_mobile_barcodescanner_torch_on"));
        String label = torchButton.getContentDescription() != null ? torchButton.getContentDescription().toString() : "";
        if (label != null && label.equals(torchOnLabel)) {
            torchOn = true;
            String content = getString(getResId("string", "ofsc_mobile_barcodescanner_torch_off"));
            torchButton.setContentDescription(content);
            setTorch(true);
        } else {
            torchOn = false;
            String content = getString(getResId("string", "ofsc_mobile_barcodescanner_torch_on"));
            torchButton.setContentDescription(content);
            setTorch(false);
        }
    }

    public final void setTorch(boolean state) {
        // Nothing happens without a bound camera that has a flash unit; only then is the choice
        // saved to the preference that bindCameraUseCases reads on the next bind.
        if (camera != null && camera.getCameraInfo() != null && camera.getCameraInfo().hasFlashUnit()) {
            camera.getCameraControl().enableTorch(state);

            if (state) {
                getSharedPreferences("barcode.scan", Context.MODE_PRIVATE).edit().putBoolean("barcode-focus-key", true).apply();
            } else {
                getSharedPreferences("barcode.scan", Context.MODE_PRIVATE).edit().putBoolean("barcode-focus-key", false).apply();
            }
        }
    }
}
