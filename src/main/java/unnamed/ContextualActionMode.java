package unnamed;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

/**
 * Action mode shown in an ActionBarContextView. Its menu is created from that view's context, and
 * this instance is stored in the menu's field e.
 */
public final class ContextualActionMode extends ActionMode implements androidx.appcompat.view.menu.f.a {
    public final Context context;
    public final androidx.appcompat.view.menu.f menu;
    public final ActionBarContextView actionBarContextView;
    public final ActionMode.Callback callback;
    public boolean finished;
    public WeakReference<View> originalViewRef;

    public ContextualActionMode(Context context, ActionBarContextView actionBarContextView, ActionMode.Callback callback) {
        this.context = context;
        this.actionBarContextView = actionBarContextView;
        this.callback = callback;
        androidx.appcompat.view.menu.f menuBuilder = new androidx.appcompat.view.menu.f(actionBarContextView.getContext());
        menuBuilder.l = 1;
        this.menu = menuBuilder;
        menuBuilder.e = this;
    }

    /**
     * Reruns i(), then calls l() on the view's field e when that is set.
     */
    public final void b(androidx.appcompat.view.menu.f menuBuilder) {
        i();
        androidx.appcompat.widget.a presenter = this.actionBarContextView.e;
        if (presenter != null) {
            presenter.l();
        }
    }

    /**
     * The finished flag makes callback.b run at most once per instance.
     */
    public final void c() {
        if (!this.finished) {
            this.finished = true;
            this.callback.b(this);
        }
    }

    /**
     * Null when no view was set or the view has since been collected.
     */
    public final View d() {
        WeakReference<View> weakReference = this.originalViewRef;
        if (weakReference != null) {
            return (View) weakReference.get();
        }
        return null;
    }

    public final androidx.appcompat.view.menu.f e() {
        return this.menu;
    }

    /**
     * Returns a new inflater on every call, built on the view's context.
     */
    public final MenuInflater f() {
        return new c20(this.actionBarContextView.getContext());
    }

    public final CharSequence g() {
        return this.actionBarContextView.getSubtitle();
    }

    public final CharSequence h() {
        return this.actionBarContextView.getTitle();
    }

    public final void i() {
        this.callback.c(this, this.menu);
    }

    public final boolean j() {
        return this.actionBarContextView.t;
    }

    /**
     * Held weakly so the mode does not keep the view alive; passing null clears it.
     */
    public final void k(View view) {
        this.actionBarContextView.setCustomView(view);
        this.originalViewRef = view != null ? new WeakReference<>(view) : null;
    }

    /**
     * Resolved with the context passed to the constructor, not the view's context.
     */
    public final void l(int i) {
        m(this.context.getString(i));
    }

    public final void m(CharSequence charSequence) {
        this.actionBarContextView.setSubtitle(charSequence);
    }

    public final void n(int i) {
        o(this.context.getString(i));
    }

    public final void o(CharSequence charSequence) {
        this.actionBarContextView.setTitle(charSequence);
    }

    /**
     * Stored in field c as well as applied to the view.
     */
    public final void p(boolean titleOptional) {
        this.c = titleOptional;
        this.actionBarContextView.setTitleOptional(titleOptional);
    }

    /**
     * Forwards the item to callback.a.
     */
    public final boolean a(androidx.appcompat.view.menu.f menuBuilder, MenuItem menuItem) {
        return this.callback.a(this, menuItem);
    }
}
