package code.complete.common.utils;

import android.support.annotation.Nullable;

import java.io.Closeable;

/**
 * I/O helpers
 */
public class IOUtils {
    /**
     * Static helpers only; no instances.
     */
    private IOUtils() {
    }

    /**
     * Closes the given resource, ignoring <tt>null</tt> and any failure while closing.
     *
     * @param closeable resource to close, or <tt>null</tt>
     */
    public static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            // Any Exception is swallowed, including runtime failures from close, not only
            // IOException.
            closeable.close();
        } catch (Exception e) {
            // ignored: the caller has nothing left to do with the resource
        }
    }
}
