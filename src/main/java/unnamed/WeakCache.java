/*
 * Holds a public int constant that the static initializer sets to zero.
 */
package unnamed;

import java.util.WeakHashMap;

public abstract class WeakCache {

    public static final int DEFAULT_INT;

    static {
        DEFAULT_INT = 0;
        new WeakHashMap<>();
    }
}
