package unnamed;

/**
 * Supplies the ActivityResultRegistry used to register for activity results.
 */
public interface ActivityResultRegistryOwner {
    androidx.activity.result.ActivityResultRegistry getActivityResultRegistry();
}
