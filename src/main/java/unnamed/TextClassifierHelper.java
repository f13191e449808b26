/*
 * Keeps a non-null TextView and an optional TextClassifier, which the constructor leaves null.
 * Api26Impl.getTextClassifier asks the view's context for TextClassificationManager and falls back
 * to TextClassifier.NO_OP when that service is unavailable.
 */
package unnamed;

import android.view.textclassifier.TextClassificationManager;
import android.view.textclassifier.TextClassifier;
import android.widget.TextView;

public final class TextClassifierHelper {
    public TextClassifier textClassifier;
    public final TextView textView;

    public TextClassifierHelper(TextView view) {
        // null check
        view.getClass();
        this.textView = view;
    }

    public static final class Api26Impl {

        public static TextClassifier getTextClassifier(TextView view) {
            TextClassificationManager systemService = view.getContext().getSystemService(TextClassificationManager.class);

            if (systemService != null) {
                return systemService.getTextClassifier();
            } else {
                return TextClassifier.NO_OP;
            }
        }
    }
}
