/*
 * Callback for barcode scan results; only attach must be implemented, because result-point updates
 * do nothing by default.
 */
package unnamed;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.util.List;

public interface ScanResultListener {

    void attach(BarcodeResult request);

    default void onResultPoints(List<ResultPoint> points) {
    }
}
