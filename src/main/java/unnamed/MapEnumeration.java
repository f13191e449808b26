/*
 * Enumerates the attribute maps of an ExifData.Builder and returns a new HashMap copy of each map.
 * Callers can change the copy without touching the builder's map, but the ExifAttribute values
 * themselves are shared.
 */
package unnamed;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public final class MapEnumeration implements Enumeration {
    public final Enumeration<Map<String, ExifAttribute>> enumeration;

    public MapEnumeration(ExifData.Builder builder) {
        this.enumeration = Collections.enumeration(builder.attributes);
    }

    @Override
    public final boolean hasMoreElements() {
        return this.enumeration.hasMoreElements();
    }

    @Override
    public final Object nextElement() {
        return new HashMap<>(this.enumeration.nextElement());
    }
}
