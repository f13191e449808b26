/*
 * Marker interface that extends Listener without adding any methods.
 */
package unnamed;

public interface ExtendedMarker extends Listener {
}
