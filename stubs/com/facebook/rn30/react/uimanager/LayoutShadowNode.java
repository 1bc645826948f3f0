// Stand-in for the rn30 layer (the maker's repackaged React Native 0.30 UI layer on the 0.63 bridge): the layout shadow node, handed on to the RN 0.63 one.
package com.facebook.rn30.react.uimanager;

import com.facebook.react.uimanager.NativeViewHierarchyOptimizer;
import com.facebook.rn30.csslayout.CSSMeasureMode;
import com.facebook.rn30.csslayout.CSSNode;
import com.facebook.rn30.csslayout.MeasureOutput;
import com.facebook.yoga.YogaMeasureFunction;
import com.facebook.yoga.YogaMeasureMode;
import com.facebook.yoga.YogaMeasureOutput;
import com.facebook.yoga.YogaNode;

public class LayoutShadowNode extends com.facebook.react.uimanager.LayoutShadowNode implements CSSNode {

    public void setMeasureFunction(final CSSNode.MeasureFunction measureFunction) {
        setMeasureFunction(new YogaMeasureFunction() {
            @Override
            public long measure(
                    YogaNode node,
                    float width,
                    YogaMeasureMode widthMode,
                    float height,
                    YogaMeasureMode heightMode) {
                MeasureOutput measureOutput = new MeasureOutput();
                measureFunction.measure(
                        LayoutShadowNode.this,
                        width,
                        CSSMeasureMode.valueOf(widthMode.name()),
                        height,
                        CSSMeasureMode.valueOf(heightMode.name()),
                        measureOutput);
                return YogaMeasureOutput.make(measureOutput.width, measureOutput.height);
            }
        });
    }

    public void onBeforeLayout() {
    }

    @Override
    public void onBeforeLayout(NativeViewHierarchyOptimizer nativeViewHierarchyOptimizer) {
        onBeforeLayout();
    }

    public void onCollectExtraUpdates(UIViewOperationQueue uiViewOperationQueue) {
    }

    @Override
    public void onCollectExtraUpdates(com.facebook.react.uimanager.UIViewOperationQueue uiViewOperationQueue) {
        super.onCollectExtraUpdates(uiViewOperationQueue);
        onCollectExtraUpdates(new UIViewOperationQueue(uiViewOperationQueue));
    }
}
