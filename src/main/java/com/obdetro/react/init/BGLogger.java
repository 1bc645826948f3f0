/*
 * Records when the app goes into and comes back from the background as elapsedRealtime timestamps,
 * and reports how much of a given time window was spent in the background. init registers the
 * listener with AppStateUtil. The listener writes the start and end arrays and advances bg_len as
 * a 30-slot ring buffer, and bgTime reads that same shared state.
 */
package com.obdetro.react.init;

import android.os.SystemClock;

import com.evsafen.sdk.utils.AppStateUtil;

public class BGLogger {
    private static final BGLogger instance = new BGLogger();
    private final int BG_COUNT = 30; // 记录最多的后台次数
    private final long[] start = new long[BG_COUNT];
    private final long[] end = new long[BG_COUNT];
    /**
     * Counts completed background intervals and is never wrapped, so every index into the arrays
     * is bg_len % BG_COUNT.
     */
    private int bg_len = 0;
    private AppStateUtil.AppState stateListener = new AppStateUtil.AppState() {
        @Override
        public boolean onBackground() {
            // 开始后台
            long t = SystemClock.elapsedRealtime();
            // The pending interval uses slot bg_len % BG_COUNT, and bg_len only advances in
            // onForeground, so a repeated onBackground just overwrites this start.
            start[bg_len % BG_COUNT] = t;
            return false;
        }

        @Override
        public boolean onForeground() {
            // 结束后台
            if (AppStateUtil.isOnForeground()) {
                return false;
            }

            long t = SystemClock.elapsedRealtime();
            end[bg_len % BG_COUNT] = t;
            // Closing the interval moves the next background start to the following slot, which
            // overwrites the oldest stored pair once 30 have been recorded.
            bg_len++;
            return false;
        }
    };

    public static BGLogger getInstance() {
        return instance;
    }

    public void init() {
        AppStateUtil.addAppStateListener(stateListener, AppStateUtil.isOnBackground());
    }

    // [start, end]的后台时间
    public long bgTime(long start, long end) {
        if (end <= start) return 0;

        long ret = 0L;

        // Only the last BG_COUNT intervals are still stored, and the oldest slot is reused for the
        // pending start, so only the last BG_COUNT - 1 are read; with bg_len 35 the loop covers
        // indices 6 to 34.
        for (int i = Math.max(0, bg_len - BG_COUNT + 1); i < bg_len; i++) {
            long s = this.start[i % BG_COUNT];
            long e = this.end[i % BG_COUNT];

            // Intervals are stored in time order, so once one starts after the window ends, no
            // later one can overlap it.
            if (end < s) {
                break;
            }

            if (start > e) {
                continue;
            }

            // Clips the interval to the window: with interval [100,200] and window [150,300], this
            // adds min(300,200) - max(150,100) = 50.
            ret += Math.min(end, e) - Math.max(start, s);
        }

        // 最后添加仍在后台的时长
        if (AppStateUtil.isOnBackground()) {
            // The open interval's start sits at the unadvanced slot, and its end is taken as the
            // current time.
            long bgStart = this.start[bg_len % BG_COUNT];
            if (end < bgStart) {
                return ret;
            }
            long bgEnd = SystemClock.elapsedRealtime();
            ret += Math.min(bgEnd, end) - Math.max(start, bgStart);
        }
        return ret;
    }


}
