/*
 * Runs on each global layout pass and copies layout geometry into fields of the scanner activity:
 * the scanning layout's width and height, the status bar height, and the screen position of the
 * centre mark's midpoint.
 */
package unnamed;

import android.graphics.Rect;
import android.view.ViewTreeObserver;

import com.oracle.ofsc.barcodescanner.MLBarcodeScannerActivity;

public final class BarcodeLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final MLBarcodeScannerActivity activity;

    public BarcodeLayoutListener(MLBarcodeScannerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGlobalLayout() {
        this.activity.scanningLayoutWidth = this.activity.scanningLayout.getWidth();
        this.activity.scanningLayoutHeight = this.activity.scanningLayout.getHeight();
        Rect rect = new Rect();
        this.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int i = rect.top;
        // A zero top inset of the visible display frame falls back to the platform
        // status_bar_height dimension; if that resource is not found, the height stays 0.
        if (i == 0) {
            int identifier = this.activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (identifier > 0) {
                i = this.activity.getResources().getDimensionPixelSize(identifier);
            }
        }
        this.activity.statusBarHeight = i;
        int[] location = new int[2];
        // Screen coordinates are read only after statusBarHeight is stored, because the y value
        // below is corrected by it.
        this.activity.centreMarkView.getLocationOnScreen(location);
        i = location[0];
        // Computes the centre of centreMarkView, with y shifted up by the status bar. Example:
        // location (100, 300), inset 60 and a 200x100 view give centreMarkX 200 and centreMarkY 290.
        location[1] = location[1] - this.activity.statusBarHeight;
        this.activity.centreMarkX = i + (this.activity.centreMarkView.getWidth() / 2);
        this.activity.centreMarkY = location[1] + (this.activity.centreMarkView.getHeight() / 2);
    }
}
