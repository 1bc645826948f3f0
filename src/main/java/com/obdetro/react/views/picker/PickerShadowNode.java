package com.obdetro.react.views.picker;

import android.util.Pair;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.LayoutShadowNode;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIViewOperationQueue;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.view.MeasureUtil;
import com.facebook.yoga.YogaMeasureFunction;
import com.facebook.yoga.YogaMeasureMode;
import com.facebook.yoga.YogaMeasureOutput;
import com.facebook.yoga.YogaNode;
import com.obdetro.react.rn30.picker.PickerShadowNode.WheelAdapterImpl;
import com.obdetro.react.views.picker.wheel.WheelAdapter;
import com.obdetro.react.views.picker.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shadow node that sizes the picker by measuring an off-screen WheelView with the current labels
 * and font size, then sends both to the native view as extra data. The RN 0.63 port of the rn30
 * PickerShadowNode, whose adapter it shares.
 */
public class PickerShadowNode extends LayoutShadowNode implements YogaMeasureFunction {

    private WheelAdapter mWheelAdapter;
    private WheelView mWheelView;
    private float mFontSize = -1;

    public PickerShadowNode() {
        // Registers this node as its own measure callback, so layout calls measure() below instead
        // of sizing the node from children.
        setMeasureFunction(this);
    }

    @Override
    public void setThemedContext(ThemedReactContext themedContext) {
        super.setThemedContext(themedContext);

        // The view is built here rather than in the constructor because it needs the themed
        // context, which is only set after construction.
        mWheelView = new WheelView(getThemedContext());
        mWheelView.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public long measure(
            YogaNode node,
            float width,
            YogaMeasureMode widthMode,
            float height,
            YogaMeasureMode heightMode) {

        // The same WheelView is reused for every measure pass; the adapter and text size are
        // reapplied each time so the result follows the latest props.
        WheelView toolTip = mWheelView;

        toolTip.setAdapter(mWheelAdapter);
        toolTip.setTextSize(mFontSize);
        // measure with the given width and wrap_content height
        toolTip.measure(
                MeasureUtil.getMeasureSpec(width, widthMode),
                MeasureUtil.getMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, heightMode));

        // Marks the node updated after measuring so the new size is carried into the layout pass.
        markUpdated();

        // Use the width and height of the wheel view as measured by the Android layout system to
        // set the node's dimensions.
        return YogaMeasureOutput.make(toolTip.getMeasuredWidth(), toolTip.getMeasuredHeight());
    }

    @ReactProp(name = "items")
    public void setItems(ReadableArray items) {
        // A null array keeps the previous adapter instead of clearing it.
        if (items == null) {
            return;
        }
        List<String> labels = new ArrayList<>();
        // Items without a "label" key are skipped, so label positions can shift relative to the
        // original array indexes.
        for (int i = 0; i < items.size(); i++) {
            ReadableMap map = items.getMap(i);
            if (map.hasKey("label")) {
                labels.add(map.getString("label"));
            }
        }
        mWheelAdapter = new WheelAdapterImpl(labels.toArray(new String[labels.size()]));
        markUpdated();
        // The layout engine measures the node again only when it is dirty.
        dirty();
    }

    @ReactProp(name = "fontSize", defaultFloat = -1)
    public void setFontSize(float fontSize) {
        // Converts SP to pixels and rounds up, so 14sp at a scaled density of 2.0 becomes 28.0 and
        // 14.3sp becomes 29.0.
        mFontSize = fontSize == -1 ? -1 : (float) Math.ceil(PixelUtil.toPixelFromSP(fontSize));
        markUpdated();
        dirty();
    }

    @Override
    public boolean isVirtual() {
        return false;
    }

    @Override
    public void onCollectExtraUpdates(UIViewOperationQueue uiViewOperationQueue) {
        super.onCollectExtraUpdates(uiViewOperationQueue);

        // Font size and adapter travel together so the manager can apply both on the UI thread in
        // one update.
        Pair<Float, WheelAdapter> pair = new Pair<>(mFontSize, mWheelAdapter);
        uiViewOperationQueue.enqueueUpdateExtraData(getReactTag(), pair);
    }
}
