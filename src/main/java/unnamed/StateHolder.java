/*
 * Pairs a store with a LiveData of view state that starts out holding ErrorResult(5, null).
 */
package unnamed;

public final class StateHolder {
    public final ViewModelStore parent;
    public StateHolder(ViewModelStore store) {
        this.results = new MutableLiveData<>();
        this.parent = store;

        this.results.setValue(new ErrorResult(5, null));
    }
    public final MutableLiveData<ViewState> results;
}
