// Stand-in for the Belritra SDK: the areas a scan looks in, as fractions of the picture.
package com.belritra.barcodepicker;

import android.graphics.RectF;

public class ScanAreaSettings {
    public RectF searchArea = new RectF(0, 0, 1, 1);
    public RectF wideCodeLocationArea = new RectF(0, 0, 1, 1);
    public RectF squareCodeLocationArea = new RectF(0, 0, 1, 1);
    public int squareCodeLocationConstraint;
    public int wideCodeLocationConstraint;
}
