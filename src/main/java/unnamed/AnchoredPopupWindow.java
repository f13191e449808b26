/*
 * A popup window that applies the AppCompat PopupWindow style attributes for anchor overlap and
 * background when it is built, then hands its show and update calls straight to the platform
 * class.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.R;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.widget.PopupWindowCompat;

public final class AnchoredPopupWindow extends PopupWindow {

    public AnchoredPopupWindow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Values resolve from the XML attribute set first, then the default style attribute, then
        // the default style resource; the array is recycled only after both attributes have been
        // read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PopupWindow, defStyleAttr, defStyleRes);
        // Overlap is set only when the attribute is present, so the platform default stays in
        // effect otherwise.
        if (a.hasValue(R.styleable.PopupWindow_overlapAnchor)) {
            PopupWindowCompat.setOverlapAnchor(this, a.getBoolean(R.styleable.PopupWindow_overlapAnchor, false));
        }
        // A nonzero resource id is loaded through AppCompatResources so that vector and themed
        // drawables work on older platforms; otherwise the raw drawable value is used, and that
        // value may be null.
        setBackgroundDrawable(a.hasValue(R.styleable.PopupWindow_android_popupBackground) &&
                a.getResourceId(R.styleable.PopupWindow_android_popupBackground, 0) != 0
                ? AppCompatResources.getDrawable(context, a.getResourceId(R.styleable.PopupWindow_android_popupBackground, 0))
                : a.getDrawable(R.styleable.PopupWindow_android_popupBackground)
        );
        a.recycle();
    }

    @Override
    public final void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        super.showAsDropDown(anchor, xoff, yoff, gravity);
    }

    @Override
    public final void showAsDropDown(View anchor, int xoff, int yoff) {
        super.showAsDropDown(anchor, xoff, yoff);
    }

    @Override
    public final void update(View anchor, int xoff, int yoff, int width, int height) {
        super.update(anchor, xoff, yoff, width, height);
    }
}
