package unnamed;

/**
 * Declares five parameter types and a result type R, but no methods.
 */
public interface Function5<P1, P2, P3, P4, P5, R> {
}
