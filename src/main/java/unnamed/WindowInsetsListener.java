package unnamed;

import android.view.View;

/**
 * Returns the insets to use after the view has applied them.
 */
public interface WindowInsetsListener {
    ViewInsets onApplyInsets(View view, ViewInsets insets);
}
