/*
 * Tracks the device network stack as a code from 0 to 3 in a static cache that starts at -1.
 * currentStack detects the stack on first use, and refreshStack schedules one re-detection on the
 * main executor after three seconds.
 */
package com.tencent.msdk.dns.base;

import com.tencent.msdk.dns.base.jni.NetworkStackHelper;
import com.tencent.msdk.dns.base.logging.Logger;
import com.tencent.msdk.dns.base.thread.DnsExecutors;

public final class NetworkStack {
    private static int cachedStack = -1;
    private static Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            cachedStack = detectStack();
            Logger.debug("cur network stack is " + cachedStack);
        }
    };

    // 1: IPv4, 2: IPv6, 3: IPv4/IPv6 双栈, 其他一律视为 0 (未知)
    public static int detectStack() {
        int result = NetworkStackHelper.getNetworkStack();
        if (result != 1 && result != 2 && result != 3) {
            result = 0;
        }
        return result;
    }

    public static void refreshStack() {
        // Cancelling first drops any pending refresh, so rapid calls collapse into one detection.
        DnsExecutors.mainExecutor.cancel(refreshTask);
        DnsExecutors.mainExecutor.executeDelayed(refreshTask, 3000L);
    }

    public static int currentStack() {
        // Only the initial -1 fails this check, since detection stores 0 to 3.
        if (!isValidStack(cachedStack)) {
            cachedStack = detectStack();
            Logger.debug("cur network stack is " + cachedStack);
        }
        return cachedStack;
    }

    public static boolean isValidStack(int stack) {
        return stack >= 0 && stack <= 3;
    }
}
