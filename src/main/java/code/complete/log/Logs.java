package code.complete.log;

import android.support.annotation.NonNull;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging through {@link java.util.logging}, so the library runs on any JVM.
 */
public class Logs {
    private static final Logger LOGGER = Logger.getLogger("code.complete");

    private Logs() {
    }

    /**
     * Logs a throwable as a warning.
     *
     * @param throwable what went wrong
     */
    public static void w(@NonNull Throwable throwable) {
        // The message is the throwable's string form, so the class name shows even without a
        // message.
        LOGGER.log(Level.WARNING, String.valueOf(throwable), throwable);
    }
}
