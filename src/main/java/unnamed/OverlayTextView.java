package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text placed beside the scanner's framing square; subclasses place it in b(), which runs whenever
 * the view's size changes.
 */
public class OverlayTextView extends AppCompatTextView {
    public float density;
    /** The text runs along the display's height: viewWidth is the display's height, viewHeight its width. */
    public int viewWidth;
    public int viewHeight;

    public OverlayTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        a(context);
    }

    public void a(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;
        viewWidth = metrics.heightPixels;
        viewHeight = metrics.widthPixels;
    }

    public void b() {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        b();
    }
}
