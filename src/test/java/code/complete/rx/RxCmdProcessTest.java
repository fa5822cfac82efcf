/*
 * Runs real shell commands through RxCmdProcess.exec and checks the emitted standard output lines,
 * argument splitting, environment, working directory, disposal and failure reports. Each test
 * subscribes through run, which blocks up to twenty seconds for the stream to end, and failure
 * takes the ExecErrorException out of an ended observer. The tests need sh, printf, seq, sleep,
 * kill and printenv on the PATH.
 */
package code.complete.rx;

import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RxCmdProcessTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Waits for the stream to end; fails if it does not end in time.
     */
    private static TestObserver<String> run(Observable<String> observable) {
        // test() subscribes at once, so the command starts here.
        TestObserver<String> observer = observable.test();
        assertTrue("stream did not end", observer.awaitTerminalEvent(20, TimeUnit.SECONDS));
        return observer;
    }

    /**
     * assertError fails unless the observer holds exactly one error of this type, so get(0) is
     * that error.
     */
    private static ExecErrorException failure(TestObserver<String> observer) {
        observer.assertError(ExecErrorException.class);
        return (ExecErrorException) observer.errors().get(0);
    }

    @Test
    public void execSplitsCommandLineOnWhitespace() {
        // The double space yields no empty argument: printf gets only "a" and "b".
        run(RxCmdProcess.exec("printf %s\\n a  b")).assertResult("a", "b");
    }

    @Test
    public void execRunsWhileAnotherCommandIsStillRunning() {
        // exec makes sleep replace the shell so this stream stays open, and awaitCount(1) waits
        // for "started" so the second command really overlaps the first.
        TestObserver<String> running = RxCmdProcess.exec(
                Arrays.asList("sh", "-c", "echo started; exec sleep 60"), null, null).test();
        running.awaitCount(1);
        try {
            run(RxCmdProcess.exec("printf %s\\n a")).assertResult("a");
        } finally {
            running.dispose();
        }
    }

    @Test
    public void execAddsEnvironmentAndRunsInDirectory() throws IOException {
        File dir = folder.newFolder();
        // The string is split on whitespace only, so sh receives "pwd;printenv" as one script.
        List<String> lines = run(RxCmdProcess.exec("sh -c pwd;printenv",
                Collections.singletonMap("RX_TEST", "added"), dir))
                .assertComplete().values();
        assertEquals(dir.getCanonicalPath(), lines.get(0));
        assertTrue(lines.contains("RX_TEST=added"));
        // PATH still being present shows the map is added to the inherited environment, not put in
        // its place.
        assertTrue(lines.contains("PATH=" + System.getenv("PATH")));
    }

    @Test
    public void execKeepsArgumentsAsGivenAndRefusesEmptyList() {
        // List elements go through unsplit, so "a b" stays one argument and one line.
        run(RxCmdProcess.exec(Arrays.asList("printf", "%s\\n", "a b", "c"), null, null))
                .assertResult("a b", "c");
        // The empty list does not throw from exec; the refusal arrives as the stream's error.
        run(RxCmdProcess.exec(Collections.<String>emptyList(), null, null))
                .assertError(e -> e instanceof IllegalArgumentException && "Empty command".equals(e.getMessage()));
    }

    @Test
    public void execRunsGivenBuilderAndEmitsStandardOutputOnly() {
        ProcessBuilder builder = new ProcessBuilder("sh", "-c", "echo \"$RX_TEST\"; echo err >&2; echo two");
        builder.environment().put("RX_TEST", "one");
        run(RxCmdProcess.exec(builder)).assertResult("one", "two");
    }

    @Test
    public void execDrainsLargeOutputAndErrorTogether() {
        // Each stream gets 100000 lines, enough to fill a pipe, so a stream left unread would
        // stall the process and run would time out.
        run(RxCmdProcess.exec(Arrays.asList("sh", "-c", "seq 100000 >&2; seq 100000"), null, null))
                .assertComplete().assertValueCount(100000);
    }

    @Test
    public void disposingDestroysProcessAndReportsNothing() throws InterruptedException {
        // Errors that can no longer reach the disposed observer go to this handler, so the queue
        // shows whether any was raised.
        BlockingQueue<Throwable> undelivered = new LinkedBlockingQueue<>();
        RxJavaPlugins.setErrorHandler(undelivered::add);
        try {
            TestObserver<String> observer = RxCmdProcess.exec(
                    Arrays.asList("sh", "-c", "echo $$; exec sleep 60"), null, null).test();
            observer.awaitCount(1);
            observer.dispose();
            // The shell printed its pid with $$ and exec kept that pid for sleep; kill -0 succeeds
            // while it exists, so the loop ends once the process is gone.
            String waitUntilGone = "while kill -0 " + observer.values().get(0) + "; do sleep 0.1; done";
            run(RxCmdProcess.exec(Arrays.asList("sh", "-c", waitUntilGone), null, null)).assertComplete();
            assertNull(undelivered.poll(2, TimeUnit.SECONDS));
        } finally {
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void execFailsWithExitValueAndStandardErrorAsReason() {
        TestObserver<String> observer = run(RxCmdProcess.exec(
                Arrays.asList("sh", "-c", "echo out; echo first >&2; echo second >&2; exit 3"), null, null));
        observer.assertValue("out");
        ExecErrorException e = failure(observer);
        assertEquals(3, e.getExitValue());
        // Standard error lines are joined with the platform line separator, while "out" is still
        // emitted before the error.
        assertEquals("first" + System.getProperty("line.separator") + "second", e.getReason());
    }

    @Test
    public void execFailsWithMinusOneAndCauseWhenProgramCannotStart() {
        ExecErrorException e = failure(run(RxCmdProcess.exec("no-such-program-rx")).assertNoValues());
        assertEquals(-1, e.getExitValue());
        assertTrue(e.getCause() instanceof IOException);
    }
}
