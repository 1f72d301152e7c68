/*
 * Exposes one integer resource identifier as a constant set in a static initializer.
 */
package ids;

public final class ViewTreeResourceIds {
    public static final int view_tree_lifecycle_owner;

    static {
        view_tree_lifecycle_owner = 2131231331;
    }
}
