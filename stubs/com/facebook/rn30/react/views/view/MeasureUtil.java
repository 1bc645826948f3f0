// Stand-in for the rn30 layer (the maker's repackaged React Native 0.30 UI layer on the 0.63 bridge): measure specs, handed on to the RN 0.63 MeasureUtil.
package com.facebook.rn30.react.views.view;

import com.facebook.rn30.csslayout.CSSMeasureMode;
import com.facebook.yoga.YogaMeasureMode;

public class MeasureUtil extends com.facebook.react.views.view.MeasureUtil {

    public static int getMeasureSpec(float size, CSSMeasureMode mode) {
        return getMeasureSpec(size, YogaMeasureMode.valueOf(mode.name()));
    }
}
