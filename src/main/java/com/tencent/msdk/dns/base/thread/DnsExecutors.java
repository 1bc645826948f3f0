/*
 * Provides two shared TaskRunner instances: a cached thread pool for work and a single background
 * HandlerThread for tasks that run in order or after a delay. Both skip null runnables. Only the
 * main runner acts on executeDelayed and cancel, while the worker's versions do nothing, so
 * callers that need a delay or cancellation use mainExecutor, as NetworkStack does.
 */
package com.tencent.msdk.dns.base.thread;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class DnsExecutors {
    public final static TaskRunner mainExecutor = new MainThreadExecutor();
    public final static TaskRunner workExecutor = new WorkerExecutor();

    private static class WorkerExecutor implements TaskRunner {
        /**
         * The cached pool creates threads on demand and reuses idle ones, and the counter gives
         * each new thread a distinct numbered name.
         */
        private Executor pool = Executors.newCachedThreadPool(new ThreadFactory() {
            private AtomicInteger threadCounter = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "httpdns-work-" + threadCounter.getAndIncrement());
            }
        });

        @Override
        public void execute(Runnable runnable) {
            if (runnable != null) {
                pool.execute(runnable);
            }
        }

        @Override
        public void executeDelayed(Runnable runnable, long delayMs) {
            // do nothing
        }

        @Override
        public void cancel(Runnable runnable) {
            // do nothing
        }
    }

    private static class MainThreadExecutor implements TaskRunner {
        private Handler handler;

        MainThreadExecutor() {
            // The thread must be started before getLooper is called. The handler is bound to this
            // looper, so posted tasks run one at a time off the caller's thread.
            HandlerThread thread = new HandlerThread("httpdns-main");
            thread.start();
            handler = new Handler(thread.getLooper());
        }

        @Override
        public void execute(Runnable runnable) {
            if (runnable != null) {
                handler.post(runnable);
            }
        }

        @Override
        public void executeDelayed(Runnable runnable, long delayMs) {
            // A negative delay makes the task get dropped rather than run at once.
            if (runnable != null && delayMs >= 0) {
                handler.postDelayed(runnable, delayMs);
            }
        }

        @Override
        public void cancel(Runnable runnable) {
            if (runnable != null) {
                // Removes every pending post of this same runnable instance, so callers have to
                // pass the object they posted.
                handler.removeCallbacks(runnable);
            }
        }
    }
}
