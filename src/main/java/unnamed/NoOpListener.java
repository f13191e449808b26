/*
 * Listener implementation that declares no members, so all of its behaviour comes from Listener
 * itself.
 */
package unnamed;

public final class NoOpListener implements Listener {
}
