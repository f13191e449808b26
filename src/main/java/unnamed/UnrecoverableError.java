/*
 * Error subtype that simply forwards a message and a cause to Error.
 */
package unnamed;

public final class UnrecoverableError extends Error {
    public UnrecoverableError(String message, Throwable cause) {
        super(message, cause);
    }
}
