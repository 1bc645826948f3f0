/*
 * A React Native module named RNXJumpHandleManager that lets JavaScript open a URL as an
 * ACTION_VIEW activity and get its result back, and set the result of the latest scheme activity.
 * sendScheme gives each call its own request code and registers a one-off listener that reacts
 * only to that code. The listener then removes itself and reports ret, code and data to the
 * callback. schemeCallback writes RESULT_OK plus data onto the activity most recently registered
 * in SchemeRegistry.
 */
package com.obdetro.react.modules.scheme;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class SchemeModule extends ReactContextBaseJavaModule {

    private static final String NAME = "RNXJumpHandleManager";

    private static final String TAG = "SchemeModule";

    private static final String KEY_STATUS = "ret";
    private static final String KEY_RESULT_CODE = "code";
    private static final String KEY_DATA = "data";

    /**
     * getAndIncrement hands out 0, 1, 2 and so on, so concurrent calls never share a request code.
     */
    private AtomicInteger mRequestCode = new AtomicInteger(0);

    public SchemeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void sendScheme(String url, ReadableMap data, final Callback callback) {
        Activity activity = ActivityStackUtil.getCurrentTopActivity();
        // With no top activity the call returns without invoking the callback.
        if (activity == null) {
            return;
        }

        final int requestCode = mRequestCode.getAndIncrement();
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        Bundle fromMap = Arguments.toBundle(data);
        // A null bundle from toBundle is replaced by an empty one, so putExtras always receives a
        // bundle.
        if (fromMap == null) {
            fromMap = new Bundle();
        }
        intent.putExtras(fromMap);
        // setFlags leaves NO_ANIMATION as the only flag; together with
        // overridePendingTransition(0, 0) this suppresses the transition on both sides.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        getReactApplicationContext().addActivityEventListener(new ActivityEventListener() {
            @Override
            public void onNewIntent(Intent intent) {
            }

            @Override
            public void onActivityResult(Activity resultActivity, int activityCode, int resultCode, Intent data) {
                // Results for other request codes are ignored and the listener stays registered
                // until its own code arrives.
                if (activityCode == requestCode) {
                    getReactApplicationContext().removeActivityEventListener(this);
                    WritableMap responseMap = Arguments.createMap();
                    responseMap.putBoolean(KEY_STATUS, true);
                    responseMap.putInt(KEY_RESULT_CODE, resultCode);
                    // The data key is present only when the result intent carries extras; ret is
                    // true even for RESULT_CANCELED, and code tells the two apart.
                    if (data != null && data.getExtras() != null) {
                        WritableMap resultMap = Arguments.fromBundle(data.getExtras());
                        responseMap.putMap(KEY_DATA, resultMap);
                    }
                    callback.invoke(responseMap);
                }
            }
        });
        try {
            activity.startActivityForResult(intent, requestCode);
            activity.overridePendingTransition(0, 0);
        } catch (Exception e) {
            Log.e(TAG, "start activity failed", e);
            WritableMap map = Arguments.createMap();
            map.putBoolean(KEY_STATUS, false);
            callback.invoke(map);
        }
    }

    @ReactMethod
    public void schemeCallback(String callbackId, ReadableMap data) {
        // callbackId is not used; the result always goes to the latest registered activity and
        // nothing happens if there is none. setResult only records it, and it reaches the caller
        // when that activity finishes.
        Activity activity = SchemeRegistry.getInstance().getLatest();
        if (activity != null) {
            Intent intent = new Intent();
            Bundle extras = Arguments.toBundle(data);
            if (extras != null) {
                intent.putExtras(extras);
            }
            activity.setResult(Activity.RESULT_OK, intent);
        }
    }
}
