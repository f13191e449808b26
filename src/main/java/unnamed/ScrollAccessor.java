/*
 * Static pass-throughs to AccessibilityRecord's maximum horizontal and vertical scroll getters and
 * setters, each forwarding its record and value unchanged.
 */
package unnamed;

import android.view.accessibility.AccessibilityRecord;

public final class ScrollAccessor {

    public static int getMaxScrollX(AccessibilityRecord record) {
        return record.getMaxScrollX();
    }
    
    public static int getMaxScrollY(AccessibilityRecord record) {
        return record.getMaxScrollY();
    }
    
    public static void setMaxScrollX(AccessibilityRecord record, int scrollX) {
        record.setMaxScrollX(scrollX);
    }
    
    public static void setMaxScrollY(AccessibilityRecord record, int scrollY) {
        record.setMaxScrollY(scrollY);
    }
    
}
