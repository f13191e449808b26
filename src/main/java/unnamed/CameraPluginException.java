package unnamed;

/**
 * An error of the camera plugin; its message is what the plugin answers with.
 */
public class CameraPluginException extends Exception {

    public CameraPluginException() {
        super();
    }

    public CameraPluginException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, next to the message the plugin answers with.
     */
    public CameraPluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
