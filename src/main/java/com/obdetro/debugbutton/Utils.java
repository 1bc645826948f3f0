package com.obdetro.debugbutton;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * View helpers of the debug button.
 */
public class Utils {

    /**
     * The window's decor view (a FrameLayout) that holds the given view.
     */
    public static FrameLayout getDecorView(View view) {
        return (FrameLayout) view.getRootView();
    }

    /**
     * Dip to pixels, rounded.
     */
    public static int dip2px(Context context, float dip) {
        // Adding 0.5f before the int cast rounds to nearest: 10 dip at density 2.75 is 27.5 + 0.5,
        // giving 28 px.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
