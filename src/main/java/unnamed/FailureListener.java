package unnamed;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * Logs a frame the detector could not scan; scanning goes on with the next frame.
 */
public final class FailureListener implements OnFailureListener {
    public final int kind;

    public FailureListener(int kind) {
        this.kind = kind;
    }

    /**
     * Only logs, so a failed frame gives no result and the scanner waits for the next frame.
     */
    @Override
    public void onFailure(Exception e) {
        ScanLogger.log("analyze : " + e.getLocalizedMessage());
    }
}
