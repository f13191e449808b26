package unnamed;

import android.content.Context;

/**
 * The storage providers that images are uploaded to.
 */
public final class StorageProviderFactory {

    private static StorageProviderFactory instance;

    /**
     * There is one instance per process. The context is neither used nor kept.
     */
    public static synchronized StorageProviderFactory getInstance(Context context) {
        if (instance == null) {
            instance = new StorageProviderFactory();
        }
        return instance;
    }
}
