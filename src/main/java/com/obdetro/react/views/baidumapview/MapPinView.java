/*
 * View that holds a pin label and a maximum label width percentage. Setting the label copies it
 * into mCallout when that field has been assigned, and asks for a new layout.
 */
package com.obdetro.react.views.baidumapview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class MapPinView extends View {

    /**
     * Public and never assigned here; until it is set from outside, setLabel only stores the text.
     */
    public TextView mCallout;
    private String label;
    private float maxLabelWidthPercentage;

    public MapPinView(Context context) {
        super(context);
    }

    public MapPinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapPinView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
        if (mCallout != null) {
            mCallout.setText(label);
            // Setting the text will resize the text box so we need to forcibly
            // request a relayout.
            requestLayout();
        }
    }

    public float getMaxLabelWidthPercentage() {
        return maxLabelWidthPercentage;
    }

    /**
     * Only stored and returned; nothing in this class reads it.
     */
    public void setMaxLabelWidthPercentage(float percentage) {
        this.maxLabelWidthPercentage = percentage;
    }
}
