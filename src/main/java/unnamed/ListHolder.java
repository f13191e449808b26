/*
 * Final ItemHolder specialised to HeldItem, with no members of its own.
 */
package unnamed;

public final class ListHolder extends ItemHolder<HeldItem> {
}
