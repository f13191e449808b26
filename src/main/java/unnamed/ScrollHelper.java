/*
 * Final ScrollHelperBase subclass with no members of its own.
 */
package unnamed;

public final class ScrollHelper extends ScrollHelperBase {
}
