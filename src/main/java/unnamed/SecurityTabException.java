/*
 * A checked exception that carries only a message.
 */
package unnamed;

public class SecurityTabException extends Exception {

    public SecurityTabException(String message) {
        super(message);
    }
}
