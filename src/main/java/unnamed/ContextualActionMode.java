/*
 * Implements an ActionMode whose title, subtitle, custom view and title-optional flag live on an
 * ActionBarContextView. Menu preparation, item clicks and teardown are forwarded to an
 * ActionMode.Callback. The constructor builds the MenuBuilder and registers this object on it, so
 * item selections reach onMenuItemSelected and mode changes reach onMenuModeChange. invalidate()
 * reruns onPrepareActionMode on the same menu, and finish() ends the mode through
 * onDestroyActionMode.
 */
package unnamed;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuPresenter;

import java.lang.ref.WeakReference;

/**
 * Action mode shown in an ActionBarContextView. Its menu is created from that view's context, and
 * this instance is stored as the menu's mCallback.
 */
public final class ContextualActionMode extends ActionMode implements MenuBuilder.Callback {
    /**
     * Used only to resolve string resource ids in setTitle(int) and setSubtitle(int); the menu and
     * inflater use the view's context instead.
     */
    public final Context context;
    public final MenuBuilder menu;
    public final ActionBarContextView actionBarContextView;
    public final ActionMode.Callback callback;
    public boolean finished;
    /**
     * Held weakly, so getCustomView returns null once the view has been garbage collected, as well
     * as when none was set.
     */
    public WeakReference<View> originalViewRef;

    public ContextualActionMode(Context context, ActionBarContextView actionBarContextView, ActionMode.Callback callback) {
        this.context = context;
        this.actionBarContextView = actionBarContextView;
        this.callback = callback;
        MenuBuilder menuBuilder = new MenuBuilder(actionBarContextView.getContext());
        // Items added without an explicit showAsAction are shown as action buttons when there is
        // room.
        menuBuilder.mDefaultShowAsAction = MenuItem.SHOW_AS_ACTION_IF_ROOM;
        this.menu = menuBuilder;
        menuBuilder.mCallback = this;
    }

    /**
     * Reruns invalidate(), then calls showOverflowMenu() on the view's mActionMenuPresenter when that is set.
     */
    public final void onMenuModeChange(MenuBuilder menuBuilder) {
        invalidate();
        ActionMenuPresenter presenter = this.actionBarContextView.mActionMenuPresenter;
        if (presenter != null) {
            presenter.showOverflowMenu();
        }
    }

    /**
     * The finished flag makes callback.onDestroyActionMode run at most once per instance.
     */
    public final void finish() {
        if (!this.finished) {
            this.finished = true;
            this.callback.onDestroyActionMode(this);
        }
    }

    public final View getCustomView() {
        WeakReference<View> weakReference = this.originalViewRef;
        if (weakReference != null) {
            return (View) weakReference.get();
        }
        return null;
    }

    public final MenuBuilder getMenu() {
        return this.menu;
    }

    /**
     * A new inflater is created on every call, bound to the same context as the menu.
     */
    public final MenuInflater getMenuInflater() {
        return new SupportMenuInflater(this.actionBarContextView.getContext());
    }

    public final CharSequence getSubtitle() {
        return this.actionBarContextView.getSubtitle();
    }

    public final CharSequence getTitle() {
        return this.actionBarContextView.getTitle();
    }

    public final void invalidate() {
        this.callback.onPrepareActionMode(this, this.menu);
    }

    public final boolean isTitleOptional() {
        // Reads the view's flag, not the mTitleOptionalHint field set in setTitleOptionalHint.
        return this.actionBarContextView.mTitleOptional;
    }

    public final void setCustomView(View view) {
        this.actionBarContextView.setCustomView(view);
        // Passing null clears the reference, so getCustomView then returns null.
        this.originalViewRef = view != null ? new WeakReference<>(view) : null;
    }

    public final void setSubtitle(int i) {
        setSubtitle(this.context.getString(i));
    }

    public final void setSubtitle(CharSequence charSequence) {
        this.actionBarContextView.setSubtitle(charSequence);
    }

    public final void setTitle(int i) {
        setTitle(this.context.getString(i));
    }

    public final void setTitle(CharSequence charSequence) {
        this.actionBarContextView.setTitle(charSequence);
    }

    /**
     * Stored in mTitleOptionalHint as well as applied to the view.
     */
    public final void setTitleOptionalHint(boolean titleOptional) {
        this.mTitleOptionalHint = titleOptional;
        this.actionBarContextView.setTitleOptional(titleOptional);
    }

    /**
     * Forwards the item to callback.onActionItemClicked.
     */
    public final boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
        return this.callback.onActionItemClicked(this, menuItem);
    }
}
