/*
 * Describes a failed subprocess run with an IOException that carries the exit value, the captured
 * error text and an optional underlying exception as its cause; both the message and toString
 * combine these fields.
 */
package code.complete.rx;

import android.support.annotation.Nullable;

import java.io.IOException;

/**
 * Process returned non-zero return code or threw an exception
 */
public class ExecErrorException extends IOException {
    /**
     * Exit value
     */
    private int exitValue;
    /**
     * STDERR content
     */
    @Nullable
    private String reason;

    public ExecErrorException(int exitValue, @Nullable String reason, @Nullable Exception cause) {
        // String concatenation turns a null reason into the text "null", so exit value 1 with no
        // reason gives the message "exitValue=1, reason=null".
        super("exitValue=" + exitValue + ", reason=" + reason, cause);
        this.exitValue = exitValue;
        this.reason = reason;
    }

    public int getExitValue() {
        return exitValue;
    }

    @Nullable
    public String getReason() {
        return reason;
    }

    /**
     * @see IOException#getCause()
     */
    @Nullable
    @Override
    public synchronized Throwable getCause() {
        return super.getCause();
    }

    @Override
    public String toString() {
        return "ExecErrorException{" +
                "exitValue=" + exitValue +
                ", reason='" + reason + '\'' +
                ((getCause() != null) ? ", cause='" + getCause() + '\'' : "") +
                '}';
    }
}
