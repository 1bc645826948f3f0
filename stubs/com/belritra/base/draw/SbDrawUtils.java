// Stand-in for the Belritra SDK's bitmap drawing.
package com.belritra.base.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;

public final class SbDrawUtils {
    private SbDrawUtils() {
    }

    /**
     * Draws the bitmap into the box, turned by rotation degrees about the box's centre and, for a
     * tint other than 0, in that colour.
     */
    public static void drawBitmap(Context context, Canvas canvas, Bitmap bitmap, int left, int top, int width,
                                  int height, boolean filterBitmap, int rotation, int tint) {
        if (bitmap == null) {
            return;
        }
        Paint paint = new Paint();
        paint.setFilterBitmap(filterBitmap);
        if (tint != 0) {
            paint.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));
        }
        canvas.save();
        canvas.rotate(rotation, left + width / 2f, top + height / 2f);
        canvas.drawBitmap(bitmap, null, new RectF(left, top, left + width, top + height), paint);
        canvas.restore();
    }
}
