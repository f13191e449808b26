/*
 * Abstract closeable KeyStoreBase subtype whose static initializer passes KEY to
 * KeyUtils.checkNotNull when the class first loads.
 */
package unnamed;

import java.io.Closeable;

public abstract class BaseKeyHolder extends KeyStoreBase implements Closeable {
    static {
        KeyUtils.checkNotNull(KEY, "baseKey");
    }
}
