/*
 * A checked exception that carries only a message and no cause.
 */
package unnamed;

public class FileException extends Exception {

    public FileException(String message) {
        super(message);
    }
}
