/*
 * Builds a one-line text of a bundle's entries for debugging, using each value's string form.
 */
package unnamed;

import android.os.Bundle;

/**
 * Debug text of a bundle: "{key=value, ...}", or "null".
 */
public final class BundleFormatter {

    public static String format(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder text = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            // The separator is added only once something follows the opening brace, so two keys
            // give {a=1, b=2}.
            text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(bundle.get(key));
        }
        return text.append('}').toString();
    }
}
