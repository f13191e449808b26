/*
 * Provides an Editable factory that looks up the platform's DynamicLayout change-watcher class by
 * reflection. When that lookup succeeds, editables are built through the emoji2 SpannableBuilder
 * with that class; otherwise the default factory is used.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.text.Editable;

import androidx.emoji2.text.SpannableBuilder;

/**
 * Editable factory that wraps text in a SpannableBuilder when DynamicLayout's hidden watcher class
 * can be loaded.
 */
public final class DynamicEditableFactory extends Editable.Factory {
    public static volatile DynamicEditableFactory instance;
    public static final Object lock = new Object();
    /**
     * This field is static, so each construction rewrites the value shared by all instances. It is
     * null until a constructor runs and stays null if the lookup fails.
     */
    public static Class<?> changeWatcherClass;

    @SuppressLint("PrivateApi")
    public DynamicEditableFactory() {
        try {
            // The lookup passes false so the class is not initialised. Any Throwable is swallowed
            // and leaves the field as it was.
            changeWatcherClass = Class.forName("android.text.DynamicLayout$ChangeWatcher", false, DynamicEditableFactory.class.getClassLoader());
        } catch (Throwable ignored) {}
    }

    @Override
    public final Editable newEditable(CharSequence charSequence) {
        // The shared static is read once into a local, so the null check and the call below see
        // the same value.
        Class<?> changeWatcherClass = DynamicEditableFactory.changeWatcherClass;
        if (changeWatcherClass != null) {
            return SpannableBuilder.create(changeWatcherClass, charSequence);
        }
        return super.newEditable(charSequence);
    }
}
