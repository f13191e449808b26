/*
 * Final ActivityHelperBase subclass with no members of its own.
 */
package unnamed;

public final class ActivityHelper extends ActivityHelperBase {
}
