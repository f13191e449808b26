package unnamed;

/**
 * The key in the key store can no longer be used (for example after the enrolled biometrics changed).
 */
public class KeyInvalidatedException extends BiometricException {

    /**
     * The key store failure is kept as the cause. The message is fixed.
     */
    public KeyInvalidatedException(Throwable cause) {
        super("Key is invalidated", cause);
    }
}
