package unnamed;

/**
 * A geolocation request that cannot be made: bad arguments or a failed post.
 */
public final class NetworkException extends Exception {

    /**
     * Keeps only a message, with no cause.
     */
    public NetworkException(String message) {
        super(message);
    }
}
