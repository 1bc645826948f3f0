/*
 * Makes a frame layout square: after the normal measure pass it reuses the measured width as the
 * height, so the height follows the width whatever height the parent offers.
 */
package com.garronix.multiselectimage.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {

    public SquareFrameLayout(Context context) {
        super(context);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int measuredWidth = getMeasuredWidth();
        final int measuredHeight = getMeasuredWidth();
        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
