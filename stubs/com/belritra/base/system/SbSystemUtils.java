// Stand-in for the Belritra SDK's display helpers.
package com.belritra.base.system;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

/**
 * Rotation is the Surface constant, 0 to 3, times 90; dp are scaled by density and rounded.
 */
public final class SbSystemUtils {
    private SbSystemUtils() {
    }

    private static Display display(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    public static Point getDisplaySize(Context context) {
        Point size = new Point();
        display(context).getSize(size);
        return size;
    }

    public static boolean isDisplayLandscape(Context context) {
        Point size = getDisplaySize(context);
        return size.x > size.y;
    }

    /**
     * The rotation of the display in degrees: 0, 90, 180 or 270.
     */
    public static int getDisplayRotation(Context context) {
        return display(context).getRotation() * 90;
    }

    public static int pxFromDp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
