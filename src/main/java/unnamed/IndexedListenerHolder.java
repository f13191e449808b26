/*
 * Contract for objects that accept an int index and a ChangeListener.
 */
package unnamed;

import ch.ChangeListener;

public interface IndexedListenerHolder {
    void setIndex(int n);
    void setListener(ChangeListener listener);
}
