package util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * Copies the elements into a new list, so the caller can iterate while the source changes.
     * Null elements (weak keys already cleared) are left out.
     */
    public static <T> List<T> snapshot(Collection<T> other) {
        List<T> result = new ArrayList<T>(other.size());
        for (T item : other) {
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }
}
