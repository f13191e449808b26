/*
 * Supplies an int through getValue. DEFAULT forwards every call to SHARED, whose implementation
 * comes from IntSourceFactory.Holder.create(), and its constructor argument is not stored.
 */
package unnamed;

import java.io.Serializable;

public abstract class IntSource {

    public static final DefaultIntSource DEFAULT = new DefaultIntSource(0);

    /**
     * Shared instance.
     */
    public static final IntSource SHARED = IntSourceFactory.Holder.create();

    public abstract int getValue();

    /**
     * Delegates to the shared instance.
     */
    public static final class DefaultIntSource extends IntSource implements Serializable {

        public DefaultIntSource(int i) {
        }

        @Override
        public final int getValue() {
            return SHARED.getValue();
        }
    }

}
