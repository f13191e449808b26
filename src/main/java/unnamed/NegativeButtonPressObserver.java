/*
 * Callback that acts only on a true Boolean. It either calls e on the held androidx.biometric.d,
 * or reports ERROR_NEGATIVE_BUTTON with the string from c_2 or the library's default error message
 * and then calls a(2). In both cases it then passes false to c_2.h.
 */
package unnamed;

import androidx.biometric.BiometricPrompt;
import androidx.biometric.R;

public final class NegativeButtonPressObserver implements ValueCallback
{

    public final androidx.biometric.d biometricFragment;

    @Override
    public final void onResult(Object value)
    {
        // A null or non-Boolean value throws here.
        if(((Boolean)value).booleanValue())
        {
            androidx.biometric.d fragment = biometricFragment;
            if(fragment.c())
                fragment.e();
            else
            {
                CharSequence errorString = fragment.c_2.d();
                if(errorString == null)
                    errorString = fragment.getString(R.string.default_error_msg);
                fragment.f(BiometricPrompt.ERROR_NEGATIVE_BUTTON, errorString);
                fragment.a(2);
            }
            fragment.c_2.h(false);
        }
    }

    public NegativeButtonPressObserver(androidx.biometric.d fragment)
    {
        biometricFragment = fragment;
    }
}
