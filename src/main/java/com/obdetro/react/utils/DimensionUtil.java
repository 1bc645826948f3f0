package com.obdetro.react.utils;

import android.content.Context;

/**
 * Pixel and dp conversions.
 */
public class DimensionUtil {

    /**
     * Pixels to dp, rounded.
     */
    public static int px2dp(int px, Context context) {
        // Adding 0.5 before truncating rounds half up for positive px: 3 px at density 2 is 1.5,
        // which becomes 2 dp.
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
