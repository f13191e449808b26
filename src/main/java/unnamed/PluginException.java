package unnamed;

/**
 * A plugin error with the type the page reads as errorType.
 */
public class PluginException extends Exception {
    public final String errorType;

    public PluginException(String errorType, String message) {
        super(message);
        // KeyTask.fail sends this to the page beside the message.
        this.errorType = errorType;
    }
}
