package unnamed;

import com.google.zxing.ResultPoint;

import java.util.List;

public interface ScanResultListener {

    void attach(ScanRequest request);

    default void onResultPoints(List<ResultPoint> points) {
    }
}
