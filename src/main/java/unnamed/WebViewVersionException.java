/*
 * A checked exception with a message, thrown by WebViewVersion and TagParser.
 */
package unnamed;

public class WebViewVersionException extends Exception {

    public WebViewVersionException(String message) {
        super(message);
    }
}
