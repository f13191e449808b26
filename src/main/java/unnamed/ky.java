package unnamed;

import java.util.Map;

/**
 * One stored upload event: its id (field c) and its data.
 */
public class ky {

    public final String c;

    public final Map<String, Object> d;

    public ky(String eventId, Map<String, Object> data) {
        this.c = eventId;
        this.d = data;
    }
}
