package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import kotlin.jvm.internal.Intrinsics;

public final class CircleClipDrawable extends Drawable {

    public final Drawable drawable;
    public final Path clipPath;

    public CircleClipDrawable(Drawable drawable, float diameter) {
        this.drawable = drawable;
        Path clipPath = new Path();
        // The circle is built around the origin and moved later by onBoundsChange. For example, a
        // diameter of 48 gives a radius of 24.
        clipPath.addCircle(0F, 0F, diameter / 2, Path.Direction.CW);
        this.clipPath = clipPath;
    }

    @Override
    public final void draw(final Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        // The clip is set before the wrapped drawable draws, so its pixels outside the circle are
        // not shown, and removed after it, so the caller's later drawing is not clipped.
        int saveCount = canvas.save();
        canvas.clipPath(this.clipPath);
        drawable.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public final void onBoundsChange(Rect bounds) {
        Intrinsics.checkNotNullParameter(bounds, "bounds");
        super.onBoundsChange(bounds);
        this.drawable.setBounds(bounds);
        // offset is relative, so the path moves by the distance from its centre to the bounds'
        // centre. Bounds of 0,0,100,100 put its centre at 50,50, however often they are set.
        RectF circle = new RectF();
        this.clipPath.computeBounds(circle, true);
        this.clipPath.offset(bounds.exactCenterX() - circle.centerX(), bounds.exactCenterY() - circle.centerY());
    }

    @Override
    public final int getOpacity() {
        return drawable.getOpacity();
    }

    @Override
    public final void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }
}
