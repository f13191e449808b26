/*
 * An empty Listener implementation that declares no members or behavior.
 */
package unnamed;

public final class PlaceholderImpl implements Listener {
}
