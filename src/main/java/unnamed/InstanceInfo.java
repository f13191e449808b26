package unnamed;

import org.json.JSONObject;

import java.util.Objects;

/**
 * An instance saved as ready for offline. Two infos are equal when their instance paths are; the
 * timeout plays no part.
 */
public final class InstanceInfo {

    public final String instance;

    public InstanceInfo(String instance, Long timeout) {
        this.instance = instance;
    }

    public InstanceInfo(JSONObject json) {
        // A missing "instance" becomes an empty string, so two such infos are equal.
        this(json.optString("instance"), json.optLong("timeout"));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof InstanceInfo && Objects.equals(instance, ((InstanceInfo) other).instance);
    }

    @Override
    public int hashCode() {
        // Uses the instance alone, matching equals, so equal infos share a hash.
        return Objects.hashCode(instance);
    }
}
