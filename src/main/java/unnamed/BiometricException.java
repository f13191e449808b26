/*
 * Checked error of the fingerprint code; its message is logged or sent to the page as the error
 * text.
 */
package unnamed;

public class BiometricException extends Exception {

    public BiometricException(String message) {
        super(message);
    }

    public BiometricException(String message, int code) {
        super(message);
    }

    public BiometricException(String message, Throwable cause) {
        super(message, cause);
    }
}
