/*
 * Plain View subclass with the three standard constructors, including the AttributeSet ones used
 * when inflating from XML. It adds no drawing or behavior of its own.
 */
package com.obdetro.react.views.baidumapview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MapMyLocation extends View {
    public MapMyLocation(Context context) {
        super(context);
    }

    public MapMyLocation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapMyLocation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
