package unnamed;

import java.util.HashMap;

/**
 * Upload batch sizes by property id.
 */
public final class zp0 {

    public static HashMap<String, Integer> d = new HashMap<>();
}
