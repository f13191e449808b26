/*
 * A checked exception with a message only; callers must declare or catch it.
 */
package unnamed;

public class FileOperationException extends Exception {

    public FileOperationException(String message) {
        super(message);
    }
}
