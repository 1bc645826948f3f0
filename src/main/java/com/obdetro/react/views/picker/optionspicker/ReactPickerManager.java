/*
 * Exposes a wheel-style picker to React Native under the name RCTPickerView. It creates WheelView
 * instances, applies picker props, forwards selection changes as PickerItemSelectEvent, and
 * applies the text size and adapter that arrive as extra data from layout. One SoundPool with its
 * loaded click sound is created lazily for the first view and shared by every later view of this
 * manager, so the sound prop only switches a view between that shared pool and none. Props reach
 * the @ReactProp setters through ReactPickerManager$$PropsSetter.
 */
package com.obdetro.react.views.picker.optionspicker;

import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Pair;

import com.garronix.rnx_adr.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.picker.events.PickerItemSelectEvent;
import com.obdetro.react.adapter.UIManagerAdapter;
import com.obdetro.react.views.picker.PickerShadowNode;
import com.obdetro.react.views.picker.wheel.OnItemSelectedListener;
import com.obdetro.react.views.picker.wheel.WheelAdapter;
import com.obdetro.react.views.picker.wheel.WheelView;
import com.evsafen.sdk.utils.Log;

import java.lang.ref.WeakReference;

public class ReactPickerManager extends BaseViewManager<WheelView, PickerShadowNode> {


    public static final String NAME = "RCTPickerView";

    /**
     * Holds the first context passed to createViewInstance without keeping it alive; later
     * contexts do not replace it.
     */
    private WeakReference<ReactContext> mContextWeakReference;
    /**
     * ID returned by SoundPool.load for the click sound; it stays 0 until the pool is built.
     */
    private int mSoundId;
    private SoundPool mSoundPool;

    @ReactProp(name = "cyclic")
    public void setIsCyclic(WheelView pickerView, boolean isCyclic) {
        Log.d(NAME, "setIsCyclic: " + isCyclic);
        pickerView.setCyclic(isCyclic);
    }

    @ReactProp(name = "sound")
    public void setIsSound(WheelView pickerView, boolean isSound) {
        Log.d(NAME, "setIsSound: " + isSound);
        if (isSound) {
            pickerView.setSound(mSoundPool, mSoundId);
        } else {
            // Passing null and 0 detaches sound from this view only; the shared pool stays loaded.
            pickerView.setSound(null, 0);
        }
    }

    @ReactProp(name = "selected")
    public void setCurrentItem(WheelView pickerView, int currentItem) {
        Log.d(NAME, "setCurrentItem: " + currentItem);
        // The index is passed straight to the view without any check here.
        pickerView.setCurrentItem(currentItem);
    }

    @ReactProp(name = "color")
    public void setColor(WheelView pickerView, Integer color) {
        // color is null when the prop is cleared and is handed to the view unchanged.
        pickerView.setTextColor(color);
    }

    @Override
    public PickerShadowNode createShadowNodeInstance() {
        return new PickerShadowNode();
    }

    @Override
    public Class getShadowNodeClass() {
        return PickerShadowNode.class;
    }

    @Override
    protected WheelView createViewInstance(ThemedReactContext reactContext) {

        if (mContextWeakReference == null) {
            mContextWeakReference = new WeakReference<>(reactContext);
        }

        if (mSoundPool == null) {
            // With a maximum of one stream, at most one click plays at a time. The pool is built
            // once and shared by every view this manager creates.
            mSoundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
            // SoundPool.load works asynchronously, so the sound may not be ready for the first
            // scrolls; the returned ID is what views play.
            mSoundId = mSoundPool.load(reactContext, R.raw.pub_react_click, 1);
        }
        WheelView pickerView = new WheelView(reactContext);
        // New views start with sound on and cyclic off until the sound and cyclic props say
        // otherwise.
        pickerView.setSound(mSoundPool, mSoundId);
        pickerView.setCyclic(false);
        return pickerView;
    }

    @Override
    protected void addEventEmitters(final ThemedReactContext reactContext, final WheelView view) {

        view.setOnItemSelectedListeners(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // This map is only written to the log; JavaScript receives the
                // PickerItemSelectEvent, which carries the view's id and the raw index.
                WritableMap event = Arguments.createMap();
                event.putString("position", String.valueOf(index));
                Log.d(NAME, "sendevent:" + event.toString());
                UIManagerAdapter.dispatchEvent(reactContext, new PickerItemSelectEvent(view.getId(), index));

            }
        });
    }


    @Override
    public void updateExtraData(WheelView root, Object extraData) {

        // extraData is cast unchecked to a Pair of text size and adapter; an object that is not a
        // Pair makes the cast fail.
        Pair<Float, WheelAdapter> pair = (Pair<Float, WheelAdapter>) extraData;

        // -1 means no text size was given
        if (pair.first != -1) {
            root.setTextSize(pair.first);
        }
        // A null adapter keeps the view's current one, so an update that carries only a size
        // leaves the items intact.
        if (pair.second != null) {
            root.setAdapter(pair.second);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

}
