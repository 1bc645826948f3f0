/*
 * Sizes a wheel-style picker for layout and passes its display settings to the native view.
 * setItems and setFontSize store an adapter and a pixel font size, then mark the node dirty so the
 * layout engine calls measure again. measure applies those settings to a private, off-screen
 * WheelView and reports that view's measured size. On each update pass, onCollectExtraUpdates
 * queues the font size and adapter as a Pair, which ReactPickerManager.updateExtraData applies to
 * the on-screen wheel.
 */
package com.obdetro.react.rn30.picker;

import android.util.Pair;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.csslayout.CSSMeasureMode;
import com.facebook.rn30.csslayout.CSSNode;
import com.facebook.rn30.csslayout.MeasureOutput;
import com.facebook.rn30.react.uimanager.LayoutShadowNode;
import com.facebook.rn30.react.uimanager.PixelUtil;
import com.facebook.rn30.react.uimanager.UIViewOperationQueue;
import com.facebook.rn30.react.views.view.MeasureUtil;
import com.obdetro.react.views.picker.wheel.WheelAdapter;
import com.obdetro.react.views.picker.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;

public class PickerShadowNode extends LayoutShadowNode implements CSSNode.MeasureFunction {

    private WheelAdapter mWheelAdapter;
    private WheelView mWheelView;
    /**
     * -1 means no font size has been set; the manager sees it and leaves the view's text size
     * alone.
     */
    private float mFontSize = -1;

    public PickerShadowNode() {
        // Registering this node as its own measure function makes the layout engine call measure()
        // to size this leaf.
        setMeasureFunction(this);
    }

    @Override
    public void setThemedContext(ThemedReactContext themedContext) {
        super.setThemedContext(themedContext);

        // This wheel is used only for measuring and is never shown; measure uses it directly, so
        // it must exist before the first layout.
        mWheelView = new WheelView(getThemedContext());
        mWheelView.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void measure(
            CSSNode node,
            float width,
            CSSMeasureMode widthMode,
            float height,
            CSSMeasureMode heightMode,
            MeasureOutput measureOutput)  {

        WheelView toolTip = mWheelView;

        // Applying the current adapter and font size first keeps the measured size in step with
        // what the on-screen wheel will display.
        toolTip.setAdapter(mWheelAdapter);
        toolTip.setTextSize(mFontSize);
        // measure with the given width and wrap_content height
        toolTip.measure(
                MeasureUtil.getMeasureSpec(width, widthMode),
                MeasureUtil.getMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, heightMode));

        // Use the width and height of the wheel view as measured by the Android layout system to
        // set the css node's dimensions.
        measureOutput.width = toolTip.getMeasuredWidth();
        measureOutput.height = toolTip.getMeasuredHeight();

        markUpdated();
    }


    @ReactProp(name = "items")
    public void setItems(ReadableArray items) {
        // A null array returns early and keeps the previous adapter.
        if (items == null) {
            return;
        }
        ReadableMap[] maps = new ReadableMap[items.size()];
        for (int i = 0; i < items.size(); i++) {
            maps[i] = items.getMap(i);
        }
        List<String> labels = new ArrayList<>();
        // Entries without a "label" key are skipped, so items [{label:"a"},{value:1},{label:"b"}]
        // give two rows: "a" at position 0 and "b" at 1.
        for (ReadableMap map : maps) {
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
        // -1 stays as the unset marker; any other value is converted from sp to pixels and rounded
        // up, so a size that converts to 22.5 pixels is stored as 23.
        mFontSize = fontSize == -1 ? -1 : (float) Math.ceil(PixelUtil.toPixelFromSP(fontSize));
        markUpdated();
        dirty();
    }

    @Override
    public boolean isVirtual() {
        // Returning false keeps this node backed by its own native view instead of being folded
        // into its parent.
        return false;
    }


    /**
     * Read-only adapter over the label array; a row's position is its array index.
     */
    public static class WheelAdapterImpl implements WheelAdapter {
        private String[] mData;

        public WheelAdapterImpl(String[] data) {
            mData = data;
        }

        @Override
        public int getItemsCount() {
            return mData.length;
        }

        @Override
        public Object getItem(int index) {
            return mData[index];
        }

        @Override
        public int indexOf(Object o, int startPos) {
            // startPos is not used: the search always begins at 0, returns the first equal label
            // and throws when no label matches.
            for (int i = 0; i < mData.length; i++) {
                String data = mData[i];
                if (o.equals(data)) {
                    return i;
                }
            }
            throw new RuntimeException("Illegal Data");
        }
    }


    @Override
    public void onBeforeLayout() {
    }



    @Override
    public void onCollectExtraUpdates(UIViewOperationQueue uiViewOperationQueue) {
        super.onCollectExtraUpdates(uiViewOperationQueue);

        // Both values are sent on every pass; the manager applies the size unless it is -1 and the
        // adapter unless it is null.
        Pair<Float , WheelAdapter> pair = new Pair<>(mFontSize , mWheelAdapter);
        uiViewOperationQueue.enqueueUpdateExtraData(getReactTag(), pair);
    }
}
