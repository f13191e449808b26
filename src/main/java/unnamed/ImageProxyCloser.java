package unnamed;

import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;

import java.util.List;

/**
 * Closes the analysed frame once its scan is over, so the camera hands the next one.
 */
public final class ImageProxyCloser implements OnCanceledListener, OnCompleteListener<List<Barcode>> {
    public final ImageProxy imageProxy;

    public ImageProxyCloser(ImageProxy imageProxy) {
        this.imageProxy = imageProxy;
    }

    /**
     * The frame closes on cancel as well as on completion, which covers success and failure. No
     * frame stays open, so the analyser keeps getting new ones.
     */
    @Override
    public void onCanceled() {
        imageProxy.close();
    }

    @Override
    public void onComplete(Task<List<Barcode>> task) {
        imageProxy.close();
    }
}
