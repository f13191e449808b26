/*
 * Holds the content URI, description and link URI that the platform's InputContentInfo carries,
 * and picks an implementation by API level. On API 25 (N_MR1) and later, Api25Impl wraps a real
 * InputContentInfo and passes every call through to it. On earlier levels, BaseImpl stores the
 * three values itself, ignores requestPermission and returns null from getContentInfo. Callers use
 * only the impl field's interface, so the same getters work on both paths.
 */
package unnamed;

import android.content.ClipDescription;
import android.net.Uri;
import android.os.Build;
import android.view.inputmethod.InputContentInfo;

public final class InputContentInfoCompat {
    public final InputContentInfoImpl impl;

    public static final class BaseImpl implements InputContentInfoImpl {
        public final ClipDescription description;
        public final Uri linkUri;
        public final Uri contentUri;

        public BaseImpl(Uri contentUri, ClipDescription description, Uri linkUri) {
            this.contentUri = contentUri;
            this.description = description;
            this.linkUri = linkUri;
        }

        @Override
        public final Uri getContentUri() {
            return this.contentUri;
        }

        @Override
        public final ClipDescription getDescription() {
            return this.description;
        }

        @Override
        public final Uri getLinkUri() {
            return this.linkUri;
        }

        /**
         * Does nothing on this path, since no platform object exists to ask.
         */
        @Override
        public final void requestPermission() {
        }

        /**
         * Null means no platform object exists, so callers must check before casting.
         */
        @Override
        public final Object getContentInfo() {
            return null;
        }
    }

    public interface InputContentInfoImpl {
        Uri getContentUri();

        ClipDescription getDescription();

        Uri getLinkUri();

        void requestPermission();

        Object getContentInfo();
    }

    public static final class Api25Impl implements InputContentInfoImpl {
        public final InputContentInfo inputContentInfo;

        @Override
        public final Uri getContentUri() {
            return this.inputContentInfo.getContentUri();
        }

        @Override
        public final ClipDescription getDescription() {
            return this.inputContentInfo.getDescription();
        }

        @Override
        public final Uri getLinkUri() {
            return this.inputContentInfo.getLinkUri();
        }

        @Override
        public final void requestPermission() {
            this.inputContentInfo.requestPermission();
        }

        @Override
        public final Object getContentInfo() {
            return this.inputContentInfo;
        }

        /**
         * Throws ClassCastException if the argument is not an InputContentInfo.
         */
        public Api25Impl(Object inputContentInfo) {
            this.inputContentInfo = (InputContentInfo) inputContentInfo;
        }

        public Api25Impl(Uri contentUri, ClipDescription description, Uri linkUri) {
            this.inputContentInfo = new InputContentInfo(contentUri, description, linkUri);
        }
    }

    public InputContentInfoCompat(Uri contentUri, ClipDescription description, Uri linkUri) {
        // N_MR1 is API 25, the first level where InputContentInfo exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            this.impl = new Api25Impl(contentUri, description, linkUri);
        } else {
            this.impl = new BaseImpl(contentUri, description, linkUri);
        }
    }

    /**
     * Wraps an existing Api25Impl, such as one built from a platform object through
     * Api25Impl(Object).
     */
    public InputContentInfoCompat(Api25Impl impl) {
        this.impl = impl;
    }
}
