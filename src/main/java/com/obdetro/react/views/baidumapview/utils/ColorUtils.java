/*
 * Converts colour values into packed ARGB ints: parseColor accepts hex strings, including the
 * three-digit short form, and addAlphaToColor swaps in a fractional opacity.
 */
package com.obdetro.react.views.baidumapview.utils;

import android.graphics.Color;

public class ColorUtils {

    /**
     * colorAlpha is scaled by 255 and truncated, so 0.5 gives alpha 127. The alpha already in
     * color is discarded.
     */
    public static int addAlphaToColor(double colorAlpha, int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        int alpha = (int)(0xFF * colorAlpha);

        return Color.argb(alpha, red, green, blue);
    }


    public static int parseColor(String colorStr) {

        // A short form such as "#f80" becomes "#ff8800" by doubling each digit. Any other string
        // goes unchanged to Color.parseColor, which throws on formats it does not know.
        if (colorStr.length() == 4 && colorStr.charAt(0) == '#') {
            StringBuilder str = new StringBuilder("#");
            for (int i = 1; i < 4; i++) {
                char ch = colorStr.charAt(i);
                str.append(ch);
                str.append(ch);
            }
            colorStr = str.toString();
        }

        int color = Color.parseColor(colorStr);

        return color;
    }
}
