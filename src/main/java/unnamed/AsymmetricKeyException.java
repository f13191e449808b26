/*
 * Checked error of AsymmetricKeyManager; it carries only a message, not the cause.
 */
package unnamed;

public final class AsymmetricKeyException extends Exception {
    public AsymmetricKeyException(String message) {
        super(message);
    }
}
