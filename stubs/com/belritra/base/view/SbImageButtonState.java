// Stand-in for the Belritra SDK's image of a control state: a bitmap resource, read once.
package com.belritra.base.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class SbImageButtonState {
    private final int resId;
    private Bitmap bitmap;

    public SbImageButtonState(int resId) {
        this.resId = resId;
    }

    /**
     * null when there is no such resource.
     */
    public Bitmap getBitmap(Context context) {
        if (bitmap == null && resId != 0) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        }
        return bitmap;
    }
}
