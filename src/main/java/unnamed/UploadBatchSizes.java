package unnamed;

import java.util.HashMap;

/**
 * Upload batch sizes by property id.
 */
public final class UploadBatchSizes {

    /**
     * Static and shared across the whole process. An id that is not present gives null from get.
     */
    public static HashMap<String, Integer> byPropertyId = new HashMap<>();
}
