/*
 * Bridges a React Native call to the system content picker and back. openSelectView stores the two
 * JS callbacks and the count limit in fields, then starts a GET_CONTENT intent under its own
 * request code. The listener registered in the constructor matches that code, takes and clears the
 * callbacks, collects the picked URIs and invokes one of the two callbacks. Only one request is
 * pending at a time, because a second call replaces the stored callbacks. error builds the {code,
 * msg} map that this module and SaveImageModule pass to cancel.
 */
package com.garronix.multiselectimage;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;

import com.evsafen.sdk.utils.ActivityRequestCodeUtil;
import com.evsafen.sdk.videolib.model.VideoConstants;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

/**
 * "MultiImageSelect": picks up to maxCount images (default 9) from the gallery; complete gets their
 * content URIs, cancel gets {code, msg} (100 when nothing was picked, 404 without a screen).
 */
public class MultiImageSelectModule extends ReactContextBaseJavaModule {
    private static final String MODULE_NAME = "MultiImageSelect";
    /**
     * Computed once when the class loads; it lets this picker's results be told apart from other
     * requests of the same activity.
     */
    private static final int REQUEST_SELECT = ActivityRequestCodeUtil.generateJsRequestCode();
    private static final int DEFAULT_MAX_COUNT = 9;

    private Callback mCompleteCallback;
    private Callback mCancelCallback;
    private int mMaxCount;

    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            // Results for other requests are ignored, and so is a second delivery after the
            // callbacks were used.
            if (requestCode != REQUEST_SELECT || mCompleteCallback == null) {
                return;
            }
            // The callbacks are cleared before they are invoked, since a React Native callback may
            // be invoked only once.
            Callback complete = mCompleteCallback;
            Callback cancel = mCancelCallback;
            mCompleteCallback = null;
            mCancelCallback = null;
            WritableArray uris = Arguments.createArray();
            if (resultCode == Activity.RESULT_OK && data != null) {
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    // A multiple selection arrives as ClipData, and items beyond mMaxCount are
                    // dropped; e.g. 12 picked with maxCount 9 returns the first 9.
                    for (int i = 0; i < clipData.getItemCount() && i < mMaxCount; i++) {
                        uris.pushString(clipData.getItemAt(i).getUri().toString());
                    }
                } else if (data.getData() != null) {
                    uris.pushString(data.getData().toString());
                }
            }
            // A non-OK result, such as back pressed, or a result that yields no URIs ends in the
            // 100 cancel.
            if (uris.size() == 0) {
                cancel.invoke(error(VideoConstants.CODE_100, "cancel"));
            } else {
                complete.invoke(uris);
            }
        }
    };

    public MultiImageSelectModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.addActivityEventListener(mActivityEventListener);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void openSelectView(ReadableMap param, Callback complete, Callback cancel) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            cancel.invoke(error(VideoConstants.CODE_404, "no activity"));
            return;
        }
        // maxCount from JS wins; without params or without that key, 9 is used. A limit of 1 or
        // less turns multiple selection off.
        mMaxCount = param != null && param.hasKey("maxCount") ? param.getInt("maxCount") : DEFAULT_MAX_COUNT;
        mCompleteCallback = complete;
        mCancelCallback = cancel;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, mMaxCount > 1);
        activity.startActivityForResult(intent, REQUEST_SELECT);
    }

    /**
     * Package-private so SaveImageModule can build the same error shape.
     */
    static WritableMap error(int code, String msg) {
        WritableMap map = Arguments.createMap();
        map.putInt("code", code);
        map.putString("msg", msg);
        return map;
    }
}
