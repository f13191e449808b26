/*
 * Static pass-throughs that forward nested-scrolling events from a child view to the matching
 * ViewParent callbacks, returning whatever the parent returns. They add no checks, so a null
 * parent throws NullPointerException.
 */
package unnamed;

import android.view.View;
import android.view.ViewParent;

public final class NestedScrollHelper {
    public static void dispatchNestedScroll(ViewParent viewParent, View view, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        viewParent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }

    public static void dispatchNestedScrollAccepted(ViewParent viewParent, View view, View target, int axes) {
        viewParent.onNestedScrollAccepted(view, target, axes);
    }

    /**
     * The parent writes the pixels it consumed into consumed, index 0 for x and index 1 for y,
     * before the child scrolls the rest.
     */
    public static void dispatchNestedPreScroll(ViewParent viewParent, View view, int dx, int dy, int[] consumed) {
        viewParent.onNestedPreScroll(view, dx, dy, consumed);
    }

    public static boolean dispatchNestedFling(ViewParent viewParent, View view, float velocityX, float velocityY, boolean consumed) {
        return viewParent.onNestedFling(view, velocityX, velocityY, consumed);
    }

    public static boolean dispatchNestedPreFling(ViewParent viewParent, View view, float velocityX, float velocityY) {
        return viewParent.onNestedPreFling(view, velocityX, velocityY);
    }

    /**
     * The parent's result says whether it accepts this nested scroll; a false result means it
     * should receive none of the later events.
     */
    public static boolean startNestedScrollCompat(ViewParent parent, View child, View target, int axes) {
        return parent.onStartNestedScroll(child, target, axes);
    }

    public static void stopNestedScrollCompat(ViewParent parent, View target) {
        parent.onStopNestedScroll(target);
    }
}
