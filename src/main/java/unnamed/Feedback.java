/*
 * Interface reporting an integer state and whether a given object is ready, and allowing a reset.
 */
package unnamed;

public interface Feedback {
    int getState();

    boolean isReady(Object obj);

    void reset();
}
