/*
 * Starts sh or su, writes the command and an exit line to its stdin, then reads stdout on the
 * calling thread while a second thread reads stderr. The call blocks, with no timeout, until the
 * shell exits and both streams are fully read. Output comes back trimmed, decoded in the platform
 * charset; a failure to start or an interrupt gives result -1 with the exception text as errorMsg.
 */
package com.evsafen.sdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs one command through sh, or su when asked for root, and collects its exit code and output.
 */
public class ShellUtils {

    public static CommandResult execCommand(String command, boolean isRoot) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            // Stdin is closed once the command and exit are written, so the shell sees end of
            // input after them.
            try (DataOutputStream os = new DataOutputStream(process.getOutputStream())) {
                os.write(command.getBytes());
                os.writeBytes("\nexit\n");
                os.flush();
            }
            // Both pipes are drained at once, so a command filling one of them cannot block.
            final InputStream errorStream = process.getErrorStream();
            final String[] errorMsg = new String[1];
            Thread errorReader = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        errorMsg[0] = readAll(errorStream);
                    } catch (IOException e) {
                        errorMsg[0] = String.valueOf(e);
                    }
                }
            }, "ShellUtils-stderr");
            errorReader.start();
            // Blocks until the shell closes stdout, normally when it exits.
            String successMsg = readAll(process.getInputStream());
            int result = process.waitFor();
            // Joined after waitFor, so errorMsg[0] is fully written and visible here before it is
            // read.
            errorReader.join();
            return new CommandResult(result, successMsg, errorMsg[0]);
        } catch (IOException | InterruptedException e) {
            // An interrupt while waiting or joining also lands here, and finally then destroys the
            // shell.
            return new CommandResult(-1, null, String.valueOf(e));
        } finally {
            if (process != null) {
                // Runs on every path, so a shell still running after an exception is stopped.
                process.destroy();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Decodes with the platform default charset, and trim drops the trailing newline most
        // commands print, e.g. "42\n" becomes "42".
        return out.toString().trim();
    }

    public static class CommandResult {
        /** The exit code; -1 when the shell could not be run. */
        public int result;
        public String successMsg;
        public String errorMsg;

        public CommandResult(int result, String successMsg, String errorMsg) {
            this.result = result;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }

        @Override
        public String toString() {
            return "result=" + result + ", successMsg=" + successMsg + ", errorMsg=" + errorMsg;
        }
    }
}
