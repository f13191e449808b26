/*
 * Holds shared caches and small helpers for theme-aware resource reads. These are a per-thread
 * TypedValue, a color state list cache keyed by resources and theme, color lookups that take a
 * theme, and a font callback that posts its results to the main thread.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.core.provider.FontsContractCompat;

import java.util.WeakHashMap;

/**
 * Helpers for reading themed {@link Resources}.
 *
 */
public final class ResourcesCompat {
    public static final ThreadLocal<TypedValue> TYPED_VALUE_CACHE = new ThreadLocal<>();
    /**
     * Weak keys let an entry go once its CacheKey is no longer strongly held, and each entry's
     * SparseArray maps int keys to cached color state lists. WeakHashMap is not synchronized, so
     * concurrent access needs outside locking.
     */
    public static final WeakHashMap<CacheKey, SparseArray<ColorStateListCacheEntry>>
            COLOR_STATE_CACHES = new WeakHashMap<>(0);
    public static final Object LOCK_OBJECT = new Object();

    /**
     * Color lookups that take a theme.
     */
    public static final class ThemeColorApi {

        /**
         * Delegates to the Resources overloads that resolve theme attributes against t.
         */
        public static int getColor(final Resources r, final int id, final Resources.Theme t) {
            return r.getColor(id, t);
        }

        public static ColorStateList getColorStateList(final Resources r, final int resourceId,
                final Resources.Theme t) {
            return r.getColorStateList(resourceId, t);
        }
    }

    /**
     * Callback
     */
    public abstract static class FontCallback {
        /**
         * Called with the loaded typeface.
         *
         * @param typeface The loaded typeface instance.
         */
        public abstract void onFontRetrieved(Typeface typeface);

        /**
         * Posts the loaded typeface on the main thread.
         *
         */
        public final void notifySuccess(final Typeface typeface) {
            // A Handler on the main looper makes the posted runnable run on the main thread,
            // whichever thread calls this.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new ActionRunnable(this, typeface, 7));
        }

        /**
         * Posts a failure with reason FAIL_REASON_FONT_LOAD_ERROR on the main thread.
         *
         */
        public final void notifyFailure() {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new PostedAction(this, FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR, 0));
        }
    }

    /**
     * Cached color state list with the configuration and theme it was loaded for.
     */
    public static final class ColorStateListCacheEntry {
        public final ColorStateList colorStateList;
        public final Configuration configuration;
        public final int themeHash;

        public ColorStateListCacheEntry(
                ColorStateList colorStateList,
                Configuration configuration,
                Resources.Theme theme) {
            this.colorStateList = colorStateList;
            this.configuration = configuration;
            // Storing only the hash keeps no reference to the theme, and a null theme is recorded
            // as 0.
            this.themeHash = theme == null ? 0 : theme.hashCode();
        }
    }

    /**
     * Key for cached color
     */
    public static final class CacheKey {
        public final Resources resources;
        public final Resources.Theme theme;

        public CacheKey(Resources resources, Resources.Theme theme) {
            this.resources = resources;
            this.theme = theme;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) { return true; }
            if (o == null || getClass() != o.getClass()) { return false; }
            CacheKey c = (CacheKey) o;

            // resources must be non-null or this throws, while theme may be null on either side.
            // hashCode uses the same two fields, so equal keys hash alike, as a map key requires.
            return resources.equals(c.resources) && ObjectsCompat.equals(theme, c.theme);
        }

        @Override
        public final int hashCode() {
            return ObjectsCompat.hash(resources, theme);
        }
    }
}
