/*
 * Pairs an owner with its getViewModelStore result in a new ViewModelHolder.
 */
package unnamed;

public abstract class ViewModelAccess {
    public static ViewModelHolder createHolder(Owner owner) {
        // The cast throws ClassCastException unless owner is also a StoreOwner.
        return new ViewModelHolder(owner, ((StoreOwner) owner).getViewModelStore());
    }
}
