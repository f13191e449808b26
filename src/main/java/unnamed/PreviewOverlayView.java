package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Drawn over the camera preview: outlines the barcode that was read.
 */
public final class PreviewOverlayView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF barcodeBox;

    public PreviewOverlayView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        // 4 dp in pixels: a density of 2.5 gives a 10 px stroke.
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        paint.setColor(0xFF5F7D4F);
    }

    /** Outlines the given box (preview coordinates); null clears it. */
    public void setBarcodeBox(RectF box) {
        barcodeBox = box;
        // invalidate belongs on the UI thread. It makes onDraw run with the new box.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (barcodeBox != null) {
            canvas.drawRect(barcodeBox, paint);
        }
    }
}
