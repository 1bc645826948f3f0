// Stand-in for the rn30 layer (the maker's repackaged React Native 0.30 UI layer on the 0.63 bridge): a layout node, as the RN 0.63 shadow nodes carry it.
package com.facebook.rn30.csslayout;

public interface CSSNode {

    interface MeasureFunction {
        void measure(
                CSSNode node,
                float width,
                CSSMeasureMode widthMode,
                float height,
                CSSMeasureMode heightMode,
                MeasureOutput measureOutput);
    }

    float getLayoutX();

    float getLayoutY();

    float getLayoutWidth();

    float getLayoutHeight();
}
