/*
 * A React Native module that exposes the watermark controls to JavaScript. setMark and setHidden
 * post their work to the main handler and resolve the promise there. setOptions changes the shared
 * drawable directly on the calling thread. disableAutoDisplay only stores the hidden flag that
 * WaterMarkHelper reads when the application is created.
 */
package com.obdetro.watermark.modules;

import android.graphics.Color;
import android.text.TextUtils;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.module.annotations.ReactModule;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.SharedPreferenceUtil;

@ReactModule(name = WaterMarkModule.NAME)
public class WaterMarkModule extends ReactContextBaseJavaModule {
    public static final String NAME = "RNXWaterMarkManager";
    private static final String TAG = "WaterMarkModule";
    private static final String IS_HIDDEN = "isHidden";
    private static final String KEY_FONT_SIZE = "fontSize";
    private static final String KEY_COLOR = "color";

    public WaterMarkModule(ReactApplicationContext reactContext) {
        super(reactContext);

    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @ReactMethod
    public void setOptions(ReadableMap options) {
        if (options != null) {
            // Both keys are optional and are checked by type. A colour string that cannot be
            // parsed leaves the current colour unchanged.
            if (options.hasKey(KEY_COLOR) && options.getType(KEY_COLOR) == ReadableType.String) {
                try {
                    String color = options.getString(KEY_COLOR);
                    int colorInt = Color.parseColor(color);
                    WaterMarkManager.getInstance().setColor(colorInt);
                } catch (IllegalArgumentException e) {

                }
            }

            if (options.hasKey(KEY_FONT_SIZE) && options.getType(KEY_FONT_SIZE) == ReadableType.Number) {
                // getInt truncates a fractional number, so 12.7 becomes 12 dp.
                int fontSize = options.getInt(KEY_FONT_SIZE);
                WaterMarkManager.getInstance().setTextSize(fontSize);
            }

        }
    }

    @ReactMethod
    public void setMark(final String mark, final Promise promise) {
        // Null or empty text is rejected, so the mark cannot be cleared through this method.
        if (TextUtils.isEmpty(mark)) {
            promise.reject("mark is null");
            return;
        }
        HandlerProvider.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                WaterMarkManager.getInstance().setWaterMark(mark);
                // Only the top activity is refreshed; other activities share the drawable and pick
                // up the new text when they redraw.
                WaterMarkManager.getInstance().refresh(ActivityStackUtil.getCurrentTopActivity());
                promise.resolve("succ");
            }
        });
    }

    @ReactMethod
    public void disableAutoDisplay(boolean isHidden, Promise promise) {
        // Changes nothing on screen now; the stored flag takes effect when the application is next
        // created.
        SharedPreferenceUtil.putPreferences(IS_HIDDEN, isHidden);
        promise.resolve("succ");
    }

    @ReactMethod
    public void setHidden(final boolean hidden, final Promise promise) {
        HandlerProvider.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // If there is no top activity, hiddenWaterMark returns without changing the flag,
                // yet the promise still resolves.
                WaterMarkManager.getInstance().hiddenWaterMark(hidden, ActivityStackUtil.getCurrentTopActivity());
                promise.resolve("succ");
            }
        });

    }

    @Override
    public String getName() {
        return NAME;
    }
}
