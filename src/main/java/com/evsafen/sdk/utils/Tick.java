package com.evsafen.sdk.utils;

/**
 * Stopwatch started at construction: end logs the formatted text and the elapsed milliseconds
 * through Log.d, when enabled.
 */
public class Tick {
    private final String tag;
    private final boolean enabled;
    /**
     * This is wall-clock time, so a clock change before end skews the reported cost.
     */
    private final long start = System.currentTimeMillis();

    public Tick(String tag, boolean enabled) {
        this.tag = tag;
        this.enabled = enabled;
    }

    public void end(String format, Object... args) {
        if (enabled) {
            // The text is formatted only when enabled, so a disabled Tick costs no formatting.
            Log.d(tag, String.format(format, args) + " cost=" + (System.currentTimeMillis() - start) + "ms");
        }
    }
}
