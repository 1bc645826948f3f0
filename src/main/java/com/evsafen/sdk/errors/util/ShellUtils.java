package com.evsafen.sdk.errors.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs a command line in sh (or su when isRoot), so pipes such as "ls -l /proc/1/fd | wc -l" work.
 */
public class ShellUtils {

    public static CommandResult execCommand(String command, boolean isRoot) {
        return execCommand(command, isRoot, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Waits at most timeout (0: no limit) for the shell to end; a shell that cannot start or
     * does not end in time gives result -1. Output lines are joined with "\n".
     */
    public static CommandResult execCommand(String command, boolean isRoot, long timeout, TimeUnit unit) {
        CommandResult commandResult = new CommandResult();
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            final StringBuilder success = new StringBuilder();
            final StringBuilder error = new StringBuilder();
            // Both streams are drained at the same time on their own threads. Reading one after
            // the other could stall the shell on a full pipe of the other.
            final CountDownLatch done = new CountDownLatch(2);
            read(process.getInputStream(), success, done);
            read(process.getErrorStream(), error, done);
            OutputStream os = process.getOutputStream();
            // exit ends the shell after the command, so its streams close and both readers finish.
            os.write((command + "\nexit\n").getBytes());
            os.flush();
            os.close();
            // On timeout the result stays -1 and the output is dropped. An interrupt lands in the
            // catch, giving -1 with the exception text as errorMsg.
            if (timeout > 0 ? !done.await(timeout, unit) : !await(done)) {
                return commandResult;
            }
            // The latch orders these reads after the readers' last appends, so both buffers are
            // complete.
            commandResult.result = process.waitFor();
            commandResult.successMsg = success.toString();
            commandResult.errorMsg = error.toString();
        } catch (Exception e) {
            commandResult.errorMsg = e.toString();
        } finally {
            if (process != null) {
                // The shell is destroyed in every case, including after a timeout, so none
                // outlives the call.
                process.destroy();
            }
        }
        return commandResult;
    }

    private static boolean await(CountDownLatch latch) throws InterruptedException {
        latch.await();
        return true;
    }

    private static void read(final InputStream in, final StringBuilder out, final CountDownLatch done) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    for (String line; (line = reader.readLine()) != null; ) {
                        // Lines are joined with "\n", and no trailing line break is added.
                        if (out.length() > 0) {
                            out.append('\n');
                        }
                        out.append(line);
                    }
                } catch (IOException ignore) {
                } finally {
                    done.countDown();
                }
            }
        }, "ShellUtils").start();
    }

    public static class CommandResult {
        /** The shell's exit code; -1 when it did not run or end in time. */
        public int result = -1;
        public String successMsg;
        public String errorMsg;

        @Override
        public String toString() {
            return "result: " + result + " successMsg: " + successMsg + " errorMsg: " + errorMsg;
        }
    }
}
