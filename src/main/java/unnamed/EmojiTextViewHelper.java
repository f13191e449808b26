/*
 * Attaches or detaches emoji handling on a TextView through two levers: an EmojiFilter in the
 * view's input filter array and an EmojiTransformation wrapping its transformation method. The
 * public helper always delegates through ConditionalHelper, which forwards to EnabledHelper only
 * while the static field androidx.emoji2.text.d.j is non-null. Otherwise filtering passes arrays
 * through unchanged and setEnabled just records the flag. EnabledHelper keeps the enabled flag,
 * which decides whether filter adds or removes the emoji filter and whether the transformation is
 * wrapped or unwrapped.
 */
package unnamed;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

public final class EmojiTextViewHelper {
    public final HelperBase helper;

    public EmojiTextViewHelper(TextView textView) {
        ResourceUtils.checkNotNull(textView, "textView cannot be null");
        this.helper = new ConditionalHelper(textView);
    }

    public static class HelperBase {
        /**
         * Each base method throws a NullPointerException through throw null, so calls must reach a
         * subclass that overrides them.
         */
        public InputFilter[] filter(InputFilter[] filters) {
            throw null;
        }

        public void setEnabled(boolean enabled) {
            throw null;
        }

        public void updateAfterEmojiLoad(boolean update) {
            throw null;
        }
    }

    public static final class ConditionalHelper extends HelperBase {
        public final EnabledHelper enabledHelper;

        public ConditionalHelper(TextView textView) {
            this.enabledHelper = new EnabledHelper(textView);
        }

        @Override
        public final InputFilter[] filter(InputFilter[] filters) {
            if (androidx.emoji2.text.d.j == null) {
                return filters;
            }
            return this.enabledHelper.filter(filters);
        }

        @Override
        public final void updateAfterEmojiLoad(boolean update) {
            if (androidx.emoji2.text.d.j == null) {
                return;
            }
            this.enabledHelper.updateAfterEmojiLoad(update);
        }

        @Override
        public final void setEnabled(boolean enabled) {
            if (androidx.emoji2.text.d.j != null) {
                this.enabledHelper.setEnabled(enabled);
            } else {
                // Without the static field set, only the flag is stored; the view's filters and
                // transformation method are left as they are.
                this.enabledHelper.enabled = enabled;
            }
        }
    }

    public static final class EnabledHelper extends HelperBase {
        public final EmojiFilter inputFilter;
        public boolean enabled;
        public final TextView textView;

        public EnabledHelper(TextView textView) {
            this.textView = textView;
            this.enabled = true;
            this.inputFilter = new EmojiFilter(textView);
        }

        @Override
        public final InputFilter[] filter(InputFilter[] filters) {
            SparseArray sparseArray;
            // When disabled, every EmojiFilter instance is dropped, not just this helper's own.
            // For example, [A, E, B] with E at index 1 becomes [A, B], and an array without one is
            // returned as is.
            if (!this.enabled) {
                sparseArray = new SparseArray(1);
                for (int i = 0; i < filters.length; i++) {
                    InputFilter filter = filters[i];
                    if (filter instanceof EmojiFilter) {
                        sparseArray.put(i, filter);
                    }
                }
                if (sparseArray.size() != 0) {
                    int length = filters.length;
                    InputFilter[] result = new InputFilter[(filters.length - sparseArray.size())];
                    int index = 0;
                    for (int i = 0; i < length; i++) {
                        if (sparseArray.indexOfKey(i) < 0) {
                            result[index] = filters[i];
                            index++;
                        }
                    }
                    filters = result;
                }
                return filters;
            }
            // When enabled, the helper's own filter is looked up by identity and appended only if
            // absent, so [A, B] becomes [A, B, inputFilter]. The input array itself is never
            // modified.
            int length = filters.length;
            int i = 0;
            while (true) {
                EmojiFilter emojiFilter = this.inputFilter;
                if (i >= length) {
                    InputFilter[] result = new InputFilter[(filters.length + 1)];
                    System.arraycopy(filters, 0, result, 0, length);
                    result[length] = emojiFilter;
                    return result;
                } else if (filters[i] == emojiFilter) {
                    return filters;
                } else {
                    i++;
                }
            }
        }

        @Override
        public final void setEnabled(boolean enabled) {
            this.enabled = enabled;
            // The transformation is updated first, then the view's current filters are run through
            // filter and set back, so both levers follow the new flag.
            updateTransformationMethod();
            TextView textView = this.textView;
            textView.setFilters(filter(textView.getFilters()));
        }

        public final void updateTransformationMethod() {
            TransformationMethod transformationMethod = this.textView.getTransformationMethod();
            if (this.enabled) {
                // A null or plain method gets wrapped, but an existing EmojiTransformation is not
                // wrapped twice and a PasswordTransformationMethod is kept as it is.
                if (!(transformationMethod instanceof EmojiTransformation)
                        && !(transformationMethod instanceof PasswordTransformationMethod)) {
                    transformationMethod = new EmojiTransformation(transformationMethod);
                }
            } else if (transformationMethod instanceof EmojiTransformation) {
                // Disabling unwraps one level, back to the method that was wrapped.
                transformationMethod = ((EmojiTransformation) transformationMethod).original;
            }
            this.textView.setTransformationMethod(transformationMethod);
        }

        @Override
        public final void updateAfterEmojiLoad(boolean update) {
            if (update) {
                updateTransformationMethod();
            }
        }
    }
}
