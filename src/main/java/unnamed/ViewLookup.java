/*
 * Abstract view lookup by id, plus a check whether it is attached.
 */
package unnamed;

import android.view.View;

public abstract class ViewLookup {
    public abstract View findViewById(int id);

    public abstract boolean isAttached();
}
