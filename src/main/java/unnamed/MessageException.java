/*
 * Unchecked exception that carries only a caller-supplied message and no cause.
 */
package unnamed;

public final class MessageException extends RuntimeException {
    public MessageException(String message) {
        super(message);
    }
}
