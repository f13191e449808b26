/*
 * Value types for comparing sets of content-URI triggers. Each trigger pairs a Uri with a
 * descendants flag. Two sets are equal when their HashSets hold equal triggers, so set equality
 * and hashing rest entirely on the trigger's own equals and hashCode.
 */
package unnamed;

import android.net.Uri;

import java.util.HashSet;

/**
 * ContentUriTriggerSet比较类
 */
public final class ContentUriSet {

    public static final class ContentUriTrigger {
        public final Uri uri;
        public final boolean isForDescendants;

        public ContentUriTrigger(Uri uri, boolean isForDescendants) {
            this.uri = uri;
            this.isForDescendants = isForDescendants;
        }

        @Override
        public final boolean equals(Object other) {
            boolean retVal = true;
            if (this == other) {
                return true;
            }
            if (other == null || ContentUriTrigger.class != other.getClass()) {
                return false;
            }
            final ContentUriTrigger uriTrigger = (ContentUriTrigger) other;
            // Triggers differ if either the flag or the Uri differs, so the same Uri with and
            // without descendants counts as two entries.
            if (this.isForDescendants != uriTrigger.isForDescendants
                    || !this.uri.equals(uriTrigger.uri)) {
                retVal = false;
            }
            return retVal;
        }

        @Override
        public final int hashCode() {
            // Combines the Uri hash with the flag: a Uri hashing to 10 gives 310 without
            // descendants and 311 with them.
            return this.uri.hashCode() * 31 + (this.isForDescendants ? 1 : 0);
        }
    }

    public final HashSet uris = new HashSet();

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || ContentUriSet.class != other.getClass()) {
            return false;
        }
        final ContentUriSet uriSet = (ContentUriSet) other;
        return this.uris.equals(uriSet.uris);
    }

    @Override
    public final int hashCode() {
        return this.uris.hashCode();
    }
}
