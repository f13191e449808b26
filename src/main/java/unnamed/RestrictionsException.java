/*
 * A checked exception with no message and no cause.
 */
package unnamed;

public class RestrictionsException extends Exception {

    public RestrictionsException() {
        super();
    }
}
