package code.complete.rx;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;

import code.complete.common.utils.IOUtils;
import code.complete.log.Logs;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RxCmdProcess {
    private RxCmdProcess() {
    }

    /**
     * Up to 20 threads; each exec needs two readers, so ten execs run at once, further readers
     * wait in the queue, and more than 1024 queued readers makes execute throw.
     */
    private static final ExecutorService EXECUTOR = new ThreadPoolExecutor(20, 20,
            0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(1024), new ThreadFactory() {
        private AtomicInteger mCount = new AtomicInteger();

        public Thread newThread(@NonNull Runnable runnable) {
            return new Thread(runnable, "RxCmdProcess #" + mCount.getAndIncrement());
        }
    }
    );

    public static Observable<String> exec(@NonNull String command) {
        return exec(command, null, null);
    }

    /**
     * @param command command to execute, split into tokens by whitespace
     * @param envp    environment variables added to the environment
     *                inherited from the current process, or
     *                <tt>null</tt> to only inherit it.
     * @param dir     the working directory of the subprocess, or
     *                <tt>null</tt> if the subprocess should inherit
     *                the working directory of the current process.
     * @return lines of the process's standard output
     */
    public static Observable<String> exec(@NonNull String command, @Nullable Map<String, String> envp, @Nullable File dir) {
        // Tokens are split on whitespace only, so quoted arguments containing spaces are not kept
        // together.
        StringTokenizer st = new StringTokenizer(command);
        List<String> cmdarray = new ArrayList<>();
        while (st.hasMoreTokens()) {
            cmdarray.add(st.nextToken());
        }
        return exec(cmdarray, envp, dir);
    }

    public static Observable<String> exec(@NonNull @Size(min = 1) List<String> command, @Nullable Map<String, String> envp, @Nullable File dir) {
        // ProcessBuilder.start would fail on an empty list; reporting it here gives a clearer
        // error.
        if (command.isEmpty()) {
            return Observable.error(new IllegalArgumentException("Empty command"));
        }
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir);

        if (envp != null) {
            builder.environment().putAll(envp);
        }
        return exec(builder);
    }

    public static Observable<String> exec(@NonNull ProcessBuilder builder) {
        return Observable.<String>create(emitter -> {
            Process process = null;
            InputStream inputStream = null;
            InputStream errorStream = null;
            BufferedReader inputReader = null;
            BufferedReader errorReader = null;

            int exitValue = -1;
            // Single-element array so the anonymous readers can write to it; whichever failure is
            // recorded last wins.
            Exception[] executeException = new Exception[1];
            StringBuilder errorResult = new StringBuilder();
            // Counts one per reader; the finally block waits on it so no line is emitted after
            // onError or onComplete.
            CountDownLatch countDownLatch = new CountDownLatch(2);
            int startedReaders = 0;
            try {
                process = builder.start();
                inputStream = process.getInputStream();
                inputReader = new BufferedReader(new InputStreamReader(inputStream));
                errorStream = process.getErrorStream();
                errorReader = new BufferedReader(new InputStreamReader(errorStream));

                // Stdout and stderr are drained on separate threads so a full pipe on either
                // cannot stall the process while waitFor blocks.
                EXECUTOR.execute(new ReaderRunnable(process, inputReader, countDownLatch) {
                    @Override
                    protected void onReadLine(String line) {
                        emitter.onNext(line);
                    }

                    @Override
                    protected void onError(Exception e) {
                        // Recording a read failure turns the result into an error even when the
                        // exit value is 0.
                        executeException[0] = e;
                    }
                });
                startedReaders++;
                EXECUTOR.execute(new ReaderRunnable(process, errorReader, countDownLatch) {
                    @Override
                    protected void onReadLine(String line) {
                        // Stderr is buffered whole and only surfaces as the exception reason.
                        errorResult.append(line).append(System.getProperty("line.separator"));
                    }

                    @Override
                    protected void onError(Exception e) {
                        executeException[0] = e;
                    }
                });
                startedReaders++;

                // Blocks this io thread until the process exits; -1 stays as the exit value if
                // start or waitFor throws.
                exitValue = process.waitFor(); // java.lang.Process.waitFor will block, if the process don't return
            } catch (Exception e) {
                executeException[0] = e;
                // Disposing the stream interrupts waitFor; destroying the process then lets its
                // readers reach end of stream, so await returns.
                destroyQuietly(process);
            } finally {
                // readers that were never started will not count down themselves
                for (int i = startedReaders; i < 2; i++) {
                    countDownLatch.countDown();
                }
                // Runs after the remaining counts are released, so it returns once every started
                // reader has hit end of stream or failed.
                countDownLatch.await();
                // Any exit value other than 0, or any recorded exception, ends the stream with an
                // error, unless it was disposed.
                if (executeException[0] != null || exitValue != 0) {
                    emitter.tryOnError(new ExecErrorException(
                            exitValue,
                            errorResult.toString().trim(),  //errorResult may be large?
                            executeException[0]
                    ));
                } else {
                    emitter.onComplete();
                }

                // Readers and streams are closed only after both readers finish, so neither thread
                // reads a closed stream.
                IOUtils.closeQuietly(inputReader);
                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(errorReader);
                IOUtils.closeQuietly(errorStream);
                destroyQuietly(process);
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Reads until end of stream; on failure it destroys the process so waitFor in exec returns
     * instead of blocking.
     */
    private abstract static class ReaderRunnable implements Runnable {
        Process process;
        BufferedReader reader;
        CountDownLatch countDownLatch;

        ReaderRunnable(Process process, BufferedReader reader, CountDownLatch countDownLatch) {
            this.process = process;
            this.reader = reader;
            this.countDownLatch = countDownLatch;
        }

        @Override
        public final void run() {
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    onReadLine(line);
                }
            } catch (Exception e) {
                onError(e);
                destroyQuietly(process);
            } finally {
                // Counted down on every path, including failure, so the await in exec never hangs
                // on a reader that ran.
                countDownLatch.countDown();
            }
        }

        protected abstract void onReadLine(String line);

        protected abstract void onError(Exception e);
    }

    private static void destroyQuietly(@Nullable Process process) {
        if (process == null) {
            return;
        }
        try {
            process.destroy();
        } catch (Exception e) {
            // Failures while destroying are logged only, so cleanup never replaces the result
            // already emitted.
            Logs.w(e);
        }
    }
}
