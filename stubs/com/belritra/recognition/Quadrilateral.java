// Stand-in for the Belritra SDK's code outline: four corners.
package com.belritra.recognition;

import android.graphics.Point;

public final class Quadrilateral {
    public final Point top_left = new Point();
    public final Point top_right = new Point();
    public final Point bottom_right = new Point();
    public final Point bottom_left = new Point();
}
