package unnamed;

import android.util.Log;

/**
 * The barcode scanner's log, and the scale from analysed frames to the preview on screen.
 */
public final class ScanLogger {

    /** Preview width / upright frame width, and preview height / upright frame height. */
    public static float widthRatio;
    /**
     * Static, so every scanner shares one pair. Both are 0 until set.
     */
    public static float heightRatio;

    public static void log(String message) {
        // Goes both to logcat under "BarcodeScanner" and to the event log.
        Log.w("BarcodeScanner", message);
        EventLogger.logMessage("barcode", message);
    }
}
