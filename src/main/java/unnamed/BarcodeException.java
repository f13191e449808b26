package unnamed;

/**
 * A barcode plugin failure; its message becomes the error the page gets.
 */
public class BarcodeException extends Exception {

    /**
     * Keeps the underlying failure as the cause, while the message goes to the page.
     */
    public BarcodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
