/*
 * FutureAdapter listener that stores the completion event on its ListFuture, checking first that
 * none was stored before, and returns a label for that future.
 */
package unnamed;

import java.util.List;

public final class ListFutureDescriber implements FutureAdapter.Listener<List<Object>> {
    public final ListFuture owner;

    public ListFutureDescriber(ListFuture listFuture) {
        this.owner = listFuture;
    }

    @Override
    public final String describe(FutureAdapter.Event event) {
        ResourceUtils.checkState(owner.completer == null, "The result can only set once!");
        owner.completer = event;
        return "ListFuture[" + this + "]";
    }
}
