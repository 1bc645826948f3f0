// Stand-in for the Belritra SDK's logo on the viewfinder: the app's belritra_logo drawable, 40 x 6 dp.
package com.belritra.barcodepicker.internal.gui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.belritra.base.draw.SbDrawUtils;
import com.belritra.base.system.SbResourceUtils;
import com.belritra.base.system.SbSystemUtils;
import com.belritra.base.view.SbImageButtonState;

public final class BelritraLogo {
    private final SbImageButtonState image;
    private final int width;
    private final int height;
    private final int rightOffset;

    public BelritraLogo(Context context, boolean isLegacy) {
        image = new SbImageButtonState(SbResourceUtils.getResIdentifier(context, "belritra_logo", "drawable"));
        width = SbSystemUtils.pxFromDp(context, 40);
        height = SbSystemUtils.pxFromDp(context, 6);
        rightOffset = SbSystemUtils.pxFromDp(context, isLegacy ? 0 : 8);
    }

    public int getWidth() {
        return width;
    }

    public int getRightImageOffset() {
        return rightOffset;
    }

    /**
     * Embedded, the logo sits in the bottom edge of the viewfinder; otherwise at the bottom right
     * of the view.
     */
    public void draw(Context context, Canvas canvas, int viewHeight, Rect viewfinder, boolean embed) {
        int right = viewfinder.right - rightOffset;
        int top = embed ? viewfinder.bottom - height / 2 : viewHeight - 2 * height;
        SbDrawUtils.drawBitmap(context, canvas, image.getBitmap(context), right - width, top, width, height, true, 0, 0);
    }
}
