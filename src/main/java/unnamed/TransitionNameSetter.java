/*
 * When run, assigns transition names to two parallel sets of views. For each index below count,
 * views[i] gets names[i] and toViews[i] gets toNames[i]. All four lists need at least count
 * entries, or get throws IndexOutOfBoundsException, and elements must be Views and Strings or the
 * casts fail.
 */
package unnamed;

import android.view.View;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;

public final class TransitionNameSetter implements Runnable {
    public final int count;
    public final ArrayList names;
    public final ArrayList toNames;
    public final ArrayList toViews;
    public final ArrayList views;

    @Override
    public final void run() {
        for (int i = 0; i < this.count; i++) {
            ViewCompat.setTransitionName((View) this.views.get(i), (String) this.names.get(i));
            ViewCompat.setTransitionName((View) this.toViews.get(i), (String) this.toNames.get(i));
        }
    }

    public TransitionNameSetter(int count, ArrayList views, ArrayList names, ArrayList toViews, ArrayList toNames) {
        this.count = count;
        this.views = views;
        this.names = names;
        this.toViews = toViews;
        this.toNames = toNames;
    }
}
