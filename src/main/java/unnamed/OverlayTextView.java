package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text placed beside the scanner's framing square; subclasses place it in placeText(), which runs
 * whenever the view's size changes.
 */
public class OverlayTextView extends AppCompatTextView {
    /**
     * Display pixels per dp, read once at construction.
     */
    public float density;
    /** The text runs along the display's height: viewWidth is the display's height, viewHeight its width. */
    public int viewWidth;
    public int viewHeight;

    public OverlayTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readDisplayMetrics(context);
    }

    public void readDisplayMetrics(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;
        // These values are read only at construction. A rotation changes them only if
        // readDisplayMetrics is called again.
        viewWidth = metrics.heightPixels;
        viewHeight = metrics.widthPixels;
    }

    public void placeText() {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs on every size change, including the first layout from 0 by 0.
        placeText();
    }
}
