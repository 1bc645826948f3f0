/*
 * Creates and configures the native WheelView for the "RCTPickerView" component and reports
 * selections back to JavaScript. Simple props such as cyclic, sound, selected and color are set on
 * the view directly. Font size and items come as extra data from PickerShadowNode and are applied
 * in updateExtraData. Each wheel's click sound comes from one SoundPool that the manager shares
 * across all the views it creates.
 */
package com.obdetro.react.rn30.picker.optionspicker;

import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Pair;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.rn30.react.R;
import com.facebook.rn30.react.uimanager.BaseViewManager;
import com.facebook.rn30.react.views.picker.events.PickerItemSelectEvent;
import com.obdetro.react.adapter.UIManagerAdapter;
import com.obdetro.react.rn30.picker.PickerShadowNode;
import com.obdetro.react.views.picker.wheel.OnItemSelectedListener;
import com.obdetro.react.views.picker.wheel.WheelAdapter;
import com.obdetro.react.views.picker.wheel.WheelView;
import com.evsafen.sdk.utils.Log;

import java.lang.ref.WeakReference;

public class ReactPickerManager extends BaseViewManager<WheelView, PickerShadowNode> {
    public static final String NAME = "RCTPickerView";

    private WeakReference<ReactContext> mContextWeakReference;
    /**
     * The pool and the click sound id are created once, on the first createViewInstance call, and
     * then shared by every wheel.
     */
    private SoundPool mSoundPool;
    private int mSoundId;

    @ReactProp(name = "cyclic")
    public void setIsCyclic(WheelView view, boolean cyclic) {
        Log.d(NAME, "setIsCyclic: " + cyclic);
        view.setCyclic(cyclic);
    }

    @ReactProp(name = "sound")
    public void setIsSound(WheelView view, boolean isSound) {
        Log.d(NAME, "setIsSound: " + isSound);
        if (isSound) {
            // Turning sound on reattaches the shared pool; turning it off passes null and id 0.
            view.setSound(mSoundPool , mSoundId);
        } else {
            view.setSound(null , 0);
        }
    }

    @ReactProp(name = "selected")
    public void setCurrentItem(WheelView view, int items) {
        Log.d(NAME, "setCurrentItem: " + items);
        // The index counts only labelled items, because the shadow node's adapter drops entries
        // without a label.
        view.setCurrentItem(items);
    }

    @ReactProp(name = "color")
    public void setColor(WheelView view, Integer color) {
        view.setTextColor(color);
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
            mContextWeakReference = new WeakReference<ReactContext>(reactContext);
        }

        if (mSoundPool == null) {
            // The pool plays at most one stream at a time, on the system audio stream.
            mSoundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
            mSoundId = mSoundPool.load(reactContext, R.raw.pub_react_click, 1);
        }
        final WheelView view = new WheelView(reactContext);
        // New wheels start with sound on and cycling off; the "sound" and "cyclic" props can
        // change both.
        view.setSound(mSoundPool , mSoundId);
        view.setCyclic(false);

        return view;
    }

    @Override
    protected void addEventEmitters(final ThemedReactContext reactContext, final WheelView view) {
        view.setOnItemSelectedListeners(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                WritableMap event = Arguments.createMap();
                event.putString("position" , String.valueOf(index));
                Log.d(NAME , "sendevent:" + event.toString());

                // JavaScript receives a PickerItemSelectEvent carrying this view's id and the
                // selected index.
                UIManagerAdapter.dispatchEvent(reactContext, new PickerItemSelectEvent(view.getId(), index));
            }
        });
    }

    @Override
    public void updateExtraData(WheelView root, Object extraData) {
       // This is the Pair built in PickerShadowNode.onCollectExtraUpdates: first is the font size
       // in pixels, second is the adapter.
       Pair<Float , WheelAdapter> pair = (Pair<Float , WheelAdapter>) extraData;
        // -1 means no fontSize prop was given, so the wheel keeps its current text size; a null
        // adapter means items were never set and is skipped in the same way.
        if (pair.first != -1) {
            root.setTextSize(pair.first);
        }
        if (pair.second != null) {
            root.setAdapter(pair.second);
        }
    }


    @Override
    public String getName() {
        // JavaScript looks up this native component by this name.
        return NAME;
    }
}
