// Stand-in for Tookan's tracking SDK (tookan.tookantrack): its small checks.
package tookan.tookantrack.utils;

import java.util.Collection;

public final class CommonUtils {
    private CommonUtils() {
    }

    /** Throws a NullPointerException with the message when the value is null. */
    public static <T> T checkNotNull(T value, String message) {
        if (value == null) throw new NullPointerException(message);
        return value;
    }

    /** True when the collection has at least one element. */
    public static boolean hasData(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
