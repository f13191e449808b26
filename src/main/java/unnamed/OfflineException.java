/*
 * A checked exception that carries only a message, passed to Exception.
 */
package unnamed;

public class OfflineException extends Exception {

    public OfflineException(String message) {
        super(message);
    }
}
