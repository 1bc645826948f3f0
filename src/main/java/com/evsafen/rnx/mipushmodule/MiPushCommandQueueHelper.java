/*
 * One process-wide concurrent FIFO of pending push commands, each tagged with the JS project that
 * should get its result.
 */
package com.evsafen.rnx.mipushmodule;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MiPushCommandQueueHelper {
    public static class CommandCall {
        public String projectId;
        private boolean mIsExecuting;
        private Runnable mRunnable;

        public CommandCall(String projectId, Runnable runnable) {
            this.projectId = projectId;
            this.mIsExecuting = false;
            this.mRunnable = runnable;
        }

        /**
         * Runs the runnable at most once per call, under the call's own lock; repeated execute
         * calls on the same head return at once.
         */
        public void execute() {
            synchronized (this) {
                if (mIsExecuting) {
                    return;
                }

                mIsExecuting = true;
                mRunnable.run();
            }
        }
    }

    private static Queue<CommandCall> sPendingCalls = new ConcurrentLinkedQueue<>();

    public static Queue<CommandCall> getPendingCalls() {
        return sPendingCalls;
    }
}
