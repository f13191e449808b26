package unnamed;

import java.util.Map;

/**
 * One stored upload event: its id and its data.
 */
public class UploadEvent {

    public final String eventId;

    /**
     * Values as parsed from the stored JSON. The map is empty when that JSON could not be parsed.
     */
    public final Map<String, Object> data;

    public UploadEvent(String eventId, Map<String, Object> data) {
        this.eventId = eventId;
        this.data = data;
    }
}
