package unnamed;

import android.content.Context;

/**
 * The storage providers that images are uploaded to.
 */
public final class nj0 {

    private static nj0 instance;

    public static synchronized nj0 a(Context context) {
        if (instance == null) {
            instance = new nj0();
        }
        return instance;
    }
}
