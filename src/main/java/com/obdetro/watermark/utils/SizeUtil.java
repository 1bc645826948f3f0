package com.obdetro.watermark.utils;

import android.content.Context;

/**
 * Size conversions for the watermark.
 */
public class SizeUtil {

    /**
     * dp to whole pixels at the context's display density, rounded.
     */
    public static int dp2px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds: 10 dp at density 2.625 gives 26.75, so 26.
        return (int) (dp * density + 0.5f);
    }
}
