import code.complete.rx.ExecErrorException;
import code.complete.rx.RxCmdProcess;

/**
 * Runs the command given as arguments and prints its output lines as they come; on failure prints
 * the exit value and the reason, and exits non-zero.
 */
public class Exec {
    public static void main(String[] args) {
        try {
            // Joining with spaces lets exec re-split on whitespace, so an argument containing
            // spaces becomes several arguments.
            RxCmdProcess.exec(String.join(" ", args)).blockingForEach(System.out::println);
        } catch (RuntimeException e) {
            // blockingForEach wraps the checked ExecErrorException in a RuntimeException
            if (!(e.getCause() instanceof ExecErrorException)) {
                // Failures other than a command error propagate unchanged.
                throw e;
            }
            ExecErrorException error = (ExecErrorException) e.getCause();
            System.err.println("exit value: " + error.getExitValue());
            System.err.println("reason: " + error.getReason());
            if (error.getCause() != null) {
                System.err.println("cause: " + error.getCause());
            }
            // Non-zero status marks the failed command.
            System.exit(1);
        }
    }
}
