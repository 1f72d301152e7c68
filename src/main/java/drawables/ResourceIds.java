/*
 * Exposes one integer resource identifier as a constant set in a static initializer.
 */
package drawables;

public final class ResourceIds {
    public static final int abc_vector_test;

    static {
        abc_vector_test = 2131165268;
    }
}
