package unnamed;

import com.oracle.ofsc.barcodescanner.MLBarcodeScannerActivity;

import java.util.concurrent.CancellationException;

/**
 * Runs when the camera provider is ready: keeps it and binds the scanner's use cases.
 */
public final class ProviderReadyListener implements Runnable {
    public final MLBarcodeScannerActivity activity;
    public final int kind;

    public ProviderReadyListener(MLBarcodeScannerActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            // get throws CancellationException when the future was cancelled. That case is caught
            // on its own and ends quietly.
            activity.cameraProvider = activity.cameraProviderFuture.get();
            activity.bindCameraUseCases();
        } catch (CancellationException e) {
            // cancelled by onPause; onResume starts the camera again
        } catch (Exception e) {
            // Any other failure is logged and ends the scanner with the same message.
            ScanLogger.log("startCamera : " + e.getLocalizedMessage());
            activity.finishWithError("startCamera : " + e.getLocalizedMessage());
        }
    }
}
