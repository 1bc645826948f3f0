/*
 * Gives JavaScript, as RNXPushCenter, the push tokens available for each push type, and registers
 * a scheme interceptor that shows them in a dialog. Both paths read tokens with
 * MessageCenter.getTokensBlocked(1000L), which may wait up to a second, so the promise path does
 * this on a new thread. For the scheme's shell_info/getToken URI, the interceptor posts a runnable
 * to the main handler. That runnable retries every 500 ms until an RNXActivity is on top, then
 * shows the tokens with copy and close buttons.
 */
package com.obdetro.react.modules.push;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.Toast;

import com.garronix.pushcenter.MessageCenter;
import com.facebook.react.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.activity.RNXActivity;
import com.obdetro.react.init.RnxInitHelper;
import com.obdetro.react.modules.scheme.SchemeManager;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.standardwormpex.toast.ShadowToast;

import java.util.Map;

public class PushCenterModule extends ReactContextBaseJavaModule {

    public PushCenterModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXPushCenter";
    }

    /**
     * Resolves with an array holding one {pushType, token} map per entry returned. An empty token
     * map gives an empty array. Example: {"a":"t1"} becomes [{pushType:"a", token:"t1"}]. The
     * promise is resolved from the worker thread.
     */
    @ReactMethod
    public void getUsablePushInfo(final Promise promise) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> tokens = MessageCenter.getInstance().getTokensBlocked(1000L);
                WritableArray array = Arguments.createArray();
                for (Map.Entry<String, String> stringStringEntry : tokens.entrySet()) {
                    WritableMap map = Arguments.createMap();
                    map.putString("pushType", stringStringEntry.getKey());
                    map.putString("token", stringStringEntry.getValue());
                    array.pushMap(map);
                }
                promise.resolve(array);
            }
        }).start();
    }

    @Override
    public void initialize() {
        SchemeManager.addInterceptor(RnxInitHelper.scheme + "://shell_info/getToken", new SchemeManager.SchemeInterceptor() {
            // One runnable per interceptor. Each intercept posts this same object, and
            // postDelayed(this, 500) reschedules it instead of creating a new one.
            Runnable showRunnable = new Runnable() {
                @Override
                public void run() {
                    // There is no retry limit: it keeps checking every 500 ms until the top
                    // activity is an RNXActivity.
                    if (!(ActivityStackUtil.getCurrentTopActivity() instanceof RNXActivity)) {
                        HandlerProvider.getMainHandler().postDelayed(this, 500);
                    } else {
                        // Runs on the main thread, so getTokensBlocked can hold it for up to 1000
                        // ms.
                        final Map<String, String> tokens = MessageCenter.getInstance().getTokensBlocked(1000L);
                        // Builds one type:token line per entry, joined by newlines with none at
                        // the end. Two entries give "a:t1\nb:t2".
                        StringBuilder builder = new StringBuilder();
                        for (Map.Entry<String, String> stringStringEntry : tokens.entrySet()) {
                            if (builder.length() > 0) {
                                builder.append("\n");
                            }
                            builder.append(stringStringEntry.getKey()).append(":").append(stringStringEntry.getValue());
                        }
                        final String info = builder.toString();
                        new AlertDialog.Builder(ActivityStackUtil.getCurrentTopActivity(), R.style.Theme_ReactNative_AppCompat_Light)
                                .setTitle("Push Token Info")
                                .setMessage(info)
                                .setPositiveButton("复制Token", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ClipboardManager cmb = (ClipboardManager) ApplicationUtil.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                        // Copies the whole multi-line text, not a single token,
                                        // with a null clip label.
                                        cmb.setPrimaryClip(ClipData.newPlainText(null, info));
                                        ShadowToast.show(Toast.makeText(getReactApplicationContext(), "已复制", Toast.LENGTH_LONG));
                                    }
                                })
                                .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();

                    }
                }
            };

            @Override
            public boolean intercept(Uri uri, String scheme) {
                // Returning true reports the URI as handled. The dialog work is deferred to the
                // main thread.
                HandlerProvider.getMainHandler().post(showRunnable);
                return true;
            }
        });
    }
}
