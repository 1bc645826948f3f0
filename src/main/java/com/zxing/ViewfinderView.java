package com.zxing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The picker keeps a field of this type but shows no viewfinder of its own: the scan area is
 * drawn by the React view on top.
 */
public final class ViewfinderView extends View {
    /**
     * The constructor with attributes, so the view can be declared in a layout.
     */
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
