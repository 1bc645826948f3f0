/*
 * Schedules Runnables onto three looper threads: the main thread, a display-priority thread named
 * RNXThread and a background thread named ShadowThread. Each can run work at once, after a delay,
 * or one time when that thread's queue goes idle. A lazily built singleton owns the three handler
 * and queue pairs plus two shared maps, one from a runnable's toString to a trace tag and one from
 * a runnable to its pending idle handler. When traceEnabled is set before the singleton is built,
 * a printer on each looper turns dispatch log lines into Trace sections named by those tags.
 */
package com.evsafen.standardwormpex.initutils;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.Process;
import android.os.Trace;
import android.util.Log;
import android.util.Printer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class QUtil {

    /**
     * Read when the singleton is built, to decide whether printers are installed, and at each
     * post, to decide whether a tag is recorded; set it before the first scheduling call.
     */
    public static boolean traceEnabled = false;

    private volatile static QUtil instance;

    /**
     * Pairs a thread's handler with its message queue; msgQueue stays null when the queue could
     * not be obtained, and the idle methods then fall back to a plain post.
     */
    private class Holder {
        public Handler handler;
        public MessageQueue msgQueue;
    }

    private final Holder mHolder;
    private final Holder rHolder;
    private final Holder sHolder;
    private final Map<String, String> traceTagMap;
    private final Map<Runnable, MessageQueue.IdleHandler> idleRunnableMap;
    /**
     * On a line starting with >>>>> the id is the text between the last space before the first
     * colon and that colon, so ">>>>> a b Task@1f: 0" gives "Task@1f". On a line starting with
     * <<<<< the id is the text after the last space.
     */
    private Printer tracePrinter = new Printer() {
        @Override
        public void println(String x) {
            if (x.startsWith(">>>>>")) {
                int methodPos = -1, classEnd = -1;
                for (int i = 0; i < x.length(); i++) {
                    char c = x.charAt(i);
                    if (c == ' ') classEnd = i;
                    if (c == ':') {
                        methodPos = i;
                        break;
                    }
                }
                if (classEnd >= 0 && methodPos >= 0) {
                    String requestID = x.substring(classEnd + 1, methodPos);
                    String tag = traceTagMap.get(requestID);
                    // Uses get rather than remove, so the entry survives until the matching end
                    // line closes the section.
                    if (tag != null) traceBegin(tag);
                }
            } else if (x.startsWith("<<<<<")) {
                String requestID = x.substring(x.lastIndexOf(" ") + 1);
                // traceEnd runs only when an entry was removed, so an untagged runnable never
                // closes a section it did not open.
                if (traceTagMap.remove(requestID) != null) {
                    traceEnd();
                }
            }
        }
    };

    /**
     * Reflectively calls Trace.setAppTracingAllowed(true), only when traceEnabled; any failure is
     * printed and ignored.
     */
    public static void traceInit() {
        if (!traceEnabled) return;

        try {
            Method allowTrace = Class.forName("android.os.Trace")
                    .getDeclaredMethod("setAppTracingAllowed", boolean.class);
            allowTrace.invoke(null, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Double-checked locking on the volatile field; the second check under the lock stops two
     * threads from each building an instance and starting its threads.
     */
    private static QUtil inst() {
        if (instance != null) {
            return instance;
        }
        synchronized (QUtil.class) {
            if (instance != null) {
                return instance;
            }
            instance = new QUtil();
        }
        return instance;
    }

    /**
     * 在 Main 线程执行 runnable
     *
     * @param runnable
     */
    public static void mainRun(final Runnable runnable, String tag) {
        // Keyed by toString so it matches the id the printer extracts; runnables with equal
        // toString share one entry, and the later tag wins.
        if (traceEnabled && tag != null) inst().traceTagMap.put(runnable.toString(), tag);
        inst().mHolder.handler.post(runnable);
    }

    /**
     * 延时在 Main 线程执行 runnable
     *
     * @param runnable
     * @param delayMillis
     */
    public static void mainDelay(final Runnable runnable, long delayMillis, String tag) {
        if (traceEnabled && tag != null) inst().traceTagMap.put(runnable.toString(), tag);
        inst().mHolder.handler.postDelayed(runnable, delayMillis);
    }

    /**
     * Main 线程空闲时执行 runnable
     * idle 方法再内部监听 MessageQueue 的方式做
     *
     * @param runnable
     */
    public static void mainIdle(final Runnable runnable, String tag) {
        // Queues the runnable for the next idle moment of the main thread, posting it at once only
        // when that queue is unknown.
        if (checkOrAddIdleQueue(inst().mHolder, runnable, tag)) return;
        mainRun(runnable, tag);
    }

    /**
     * 在 RN 线程执行 runnable
     *
     * @param runnable
     */
    public static void rnxRun(final Runnable runnable, String tag) {
        if (traceEnabled && tag != null) inst().traceTagMap.put(runnable.toString(), tag);
        inst().rHolder.handler.post(runnable);
    }

    /**
     * 延时在 RN 线程执行 runnable
     *
     * @param runnable
     * @param delayMillis
     */
    public static void rnxDelay(final Runnable runnable, long delayMillis, String tag) {
        if (traceEnabled && tag != null) inst().traceTagMap.put(runnable.toString(), tag);
        inst().rHolder.handler.postDelayed(runnable, delayMillis);
    }

    /**
     * RN 线程空闲时执行 runnable
     * idle 方法再内部监听 MessageQueue 的方式做
     *
     * @param runnable
     */
    public static void rnxIdle(final Runnable runnable, String tag) {
        if (checkOrAddIdleQueue(inst().rHolder, runnable, tag)) return;
        rnxRun(runnable, tag);
    }

    /**
     * 在子线程执行 runnable
     *
     * @param runnable
     */
    public static void shadowRun(final Runnable runnable, String tag) {
        if (traceEnabled && tag != null) inst().traceTagMap.put(runnable.toString(), tag);
        inst().sHolder.handler.post(runnable);
    }

    /**
     * 延时在子线程执行 runnable
     *
     * @param runnable
     * @param delayMillis
     */
    public static void shadowDelay(final Runnable runnable, long delayMillis, String tag) {
        if (traceEnabled && tag != null) inst().traceTagMap.put(runnable.toString(), tag);
        inst().sHolder.handler.postDelayed(runnable, delayMillis);
    }

    /**
     * 子线程空闲时执行 runnable
     * idle 方法再内部监听 MessageQueue 的方式做
     *
     * @param runnable
     */
    public static void shadowIdle(final Runnable runnable, String tag) {
        if (checkOrAddIdleQueue(inst().sHolder, runnable, tag)) return;
        shadowRun(runnable, tag);
    }

    /**
     * Trace sections exist from API 18, so on older releases this and traceEnd do nothing.
     */
    public static void traceBegin(String tag) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Trace.beginSection(tag);
        }
    }

    public static void traceEnd() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Trace.endSection();
        }
    }

    public static Handler mainHandler() {
        return inst().mHolder.handler;
    }

    public static Handler rnxHandler() {
        return inst().rHolder.handler;
    }

    public static Handler shadowHandler() {
        return inst().sHolder.handler;
    }

    /**
     * Returns false without scheduling when the queue is unknown, so the caller posts instead;
     * otherwise it stores the handler under the runnable so remove can find it.
     */
    private static boolean checkOrAddIdleQueue(Holder holder, final Runnable runnable, final String tag) {
        if (holder.msgQueue == null) return false;
        MessageQueue.IdleHandler idleHandler = new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                // Clears the entry only if it still points here, because a later idle post of the
                // same runnable replaces it and must stay removable. Returning false below
                // unregisters the handler, so the runnable runs only once.
                if (inst().idleRunnableMap.get(runnable) == this) inst().idleRunnableMap.remove(runnable);
                if (tag != null && traceEnabled) traceBegin(tag + "_idle");
                runnable.run();
                if (tag != null && traceEnabled) traceEnd();
                return false;
            }
        };
        holder.msgQueue.addIdleHandler(idleHandler);
        inst().idleRunnableMap.put(runnable, idleHandler);
        return true;
    }

    /**
     * Cancels pending posts on all three handlers and the pending idle handler on each known
     * queue, then drops both map entries; it does not track which thread was used, so it tries
     * each one.
     */
    public static void remove(Runnable runnable) {
        inst().mHolder.handler.removeCallbacks(runnable);
        inst().rHolder.handler.removeCallbacks(runnable);
        inst().sHolder.handler.removeCallbacks(runnable);
        if (inst().mHolder.msgQueue != null)
            inst().mHolder.msgQueue.removeIdleHandler(inst().idleRunnableMap.get(runnable));
        if (inst().rHolder.msgQueue != null)
            inst().rHolder.msgQueue.removeIdleHandler(inst().idleRunnableMap.get(runnable));
        if (inst().sHolder.msgQueue != null)
            inst().sHolder.msgQueue.removeIdleHandler(inst().idleRunnableMap.get(runnable));
        inst().traceTagMap.remove(runnable.toString());
        inst().idleRunnableMap.remove(runnable);
    }

    private QUtil() {
        // These maps are assigned first, since tracePrinter can run on the other threads as soon as
        // it is installed and reads traceTagMap. Concurrent maps are used because posting, printing
        // and idle callbacks happen on different threads.
        traceTagMap = new ConcurrentHashMap<>();
        idleRunnableMap = new ConcurrentHashMap<>();
        mHolder = new Holder();
        mHolder.handler = new Handler(Looper.getMainLooper());
        Looper mainLooper = mHolder.handler.getLooper();
        rHolder = new Holder();
        HandlerThread rHandlerThread = new HandlerThread("RNXThread", Process.THREAD_PRIORITY_URGENT_DISPLAY);
        // Started first, because getLooper returns null for a thread that has not started.
        rHandlerThread.start();
        rHolder.handler = new Handler(rHandlerThread.getLooper());
        Looper rLooper = rHolder.handler.getLooper();
        sHolder = new Holder();
        HandlerThread sHandlerThread = new HandlerThread("ShadowThread");
        sHandlerThread.start();
        sHolder.handler = new Handler(sHandlerThread.getLooper());
        Looper sLooper = sHolder.handler.getLooper();
        // Printers are installed only here, so turning traceEnabled on after the singleton exists
        // leaves dispatches untraced.
        if (traceEnabled) {
            mainLooper.setMessageLogging(tracePrinter);
            rLooper.setMessageLogging(tracePrinter);
            sLooper.setMessageLogging(tracePrinter);
        }
        // Looper.getQueue exists from API 23; earlier releases read the private mQueue field by
        // reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mHolder.msgQueue = mainLooper.getQueue();
            rHolder.msgQueue = rLooper.getQueue();
            sHolder.msgQueue = sLooper.getQueue();
        } else {
            try {
                Field field = Looper.class.getDeclaredField("mQueue");
                field.setAccessible(true);
                mHolder.msgQueue = ((MessageQueue) field.get(mainLooper));
                rHolder.msgQueue = ((MessageQueue) field.get(rLooper));
                sHolder.msgQueue = ((MessageQueue) field.get(sLooper));
            } catch (Exception e) {
                // Any queue not read before the failure stays null, and idle scheduling on that
                // thread becomes an immediate post.
                Log.e("QUtil", e.getMessage());
            }
        }
    }
}
