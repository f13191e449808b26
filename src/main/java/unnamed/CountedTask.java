/*
 * Contract for an object that exposes a count and a reset operation.
 */
package unnamed;

public interface CountedTask {
    int count();

    void reset();
}
