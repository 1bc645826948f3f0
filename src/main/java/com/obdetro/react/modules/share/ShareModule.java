/*
 * Exposes Umeng social sharing to JavaScript as ShareManager, with share, isInstalled and
 * isSupported. share checks the activity, platform, platform whitelist, installation and support,
 * then builds a text, image or link ShareAction whose listener settles the promise. A promise is
 * pending in mShareSet under mShareLock from onStart until a result, error, cancel or timeout.
 * Each of those paths removes it first, so it settles at most once. Reject codes are: "0" not
 * installed, "1" not supported, "2" unsupported content, "3" platform outside the whitelist, "4"
 * missing parameter, "5" SDK error, "6" timeout, and SHARE_ERROR for a missing activity or unknown
 * platform.
 */
package com.obdetro.react.modules.share;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Lifecycle callbacks arrive because initialize registers this module as a listener; only
 * onHostStart does anything.
 */
public class ShareModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    public static final String TAG = "ShareModule";

    /**
     * Guards every read and write of mShareSet, both from the share callbacks and from the delayed
     * timeout runnable.
     */
    private final Object mShareLock = new Object();
    /**
     * A promise enters this set only in onStart; settling and timeout act only on promises found
     * in it.
     */
    private Set<Promise> mShareSet = new HashSet<>();

    /**
     * Bound to the main looper and used only to run the delayed timeout check.
     */
    private Handler mHandler;

    public ShareModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void initialize() {
        super.initialize();
        getReactApplicationContext().addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return "ShareManager";
    }

    @ReactMethod
    public void share(String type, String shareType, ReadableMap readableMap, final Promise promise) {

        // Both helpers reject the promise themselves when they return null, so callers only
        // return.
        Activity activity = handleCurrentActivity(promise);
        if (activity == null) {
            return;
        }

        SHARE_MEDIA share_media = handleShareMedia(type, promise);
        if (share_media == null) {
            // 不需要回调, 因为 handleShareMedia 内部调用 Promise#reject 方法了
            return;
        }
        // 从已有的类型里面筛选目前可支持的
        if (share_media != SHARE_MEDIA.QQ && share_media != SHARE_MEDIA.QZONE
                && share_media != SHARE_MEDIA.WEIXIN && share_media != SHARE_MEDIA.WEIXIN_CIRCLE
                && share_media != SHARE_MEDIA.WEIXIN_FAVORITE  && share_media != SHARE_MEDIA.SINA) {
            // 不支持的分享类型
            promise.reject("3", "Unsupported share type " + type);
            return;
        }

        // 当前设备是否安装了对应的app
        if (!UMShareAPI.get(getReactApplicationContext()).isInstall(activity, share_media)) {
            // 未安装
            promise.reject("0", "Unsupported share type " + type);
            return;
        }

        // 判断设备是否支持该种类型
        if (!UMShareAPI.get(getReactApplicationContext()).isSupport(activity, share_media)){
            // Codes "0" and "1" carry the same message text and differ only in the code.
            promise.reject("1", "Unsupported share type " + type);
            return;
        }

        ShareAction shareAction = new ShareAction(activity).setPlatform(share_media);
        // shareType must not be null, since a switch on a null String throws NullPointerException.
        switch (shareType) {
            case "text": {
                if (!readableMap.hasKey("text")) {
                    promise.reject("4", "Missing necessary param text");
                    return;
                }
                String text = readableMap.getString("text");
                shareAction.withText(text);
                break;
            }
            case "image": {
                if (!readableMap.hasKey("imageUrl")) {
                    promise.reject("4", "Missing necessary param imageUrl");
                    return;
                }
                String imageUrl = readableMap.getString("imageUrl");
                UMImage image = new UMImage(getReactApplicationContext(), imageUrl);
                // compressStyle is matched case-insensitively; any other value leaves UMImage's
                // default style.
                if (readableMap.hasKey("compressStyle")) {
                    String compressStyle = readableMap.getString("compressStyle");
                    if ("QUALITY".equalsIgnoreCase(compressStyle)) {
                        image.compressStyle = UMImage.CompressStyle.QUALITY;
                    } else if ("SCALE".equalsIgnoreCase(compressStyle)) {
                        image.compressStyle = UMImage.CompressStyle.SCALE;
                    }
                }
                shareAction.withMedia(image);
                // With an image, text is optional and added only when present.
                if (readableMap.hasKey("text")) {
                    shareAction.withText(readableMap.getString("text"));
                }
                break;
            }
            case "link": {
                // 分享链接
                if (!readableMap.hasKey("linkUrl")) {
                    promise.reject("4", "Missing necessary param linkUrl");
                    return;
                }
                String linkUrl = readableMap.getString("linkUrl");
                UMWeb uMWeb = new UMWeb(linkUrl); //网络web链接
                // A thumb is optional except for SINA, where a link without one is rejected with
                // "4" before anything is shared.
                if (readableMap.hasKey("thumb")) {
                    uMWeb.setThumb(new UMImage(getReactApplicationContext(), readableMap.getString("thumb")));
                } else if (share_media == SHARE_MEDIA.SINA) {
                    promise.reject("4", "Missing necessary param thumb in sina");
                    return;
                }
                if (readableMap.hasKey("title")) {
                    // The title is passed to b and the description to a, each only when present.
                    uMWeb.b(readableMap.getString("title"));
                }
                if (readableMap.hasKey("description")) {
                    uMWeb.a(readableMap.getString("description"));
                }
                shareAction.withMedia(uMWeb);
                break;
            }
            // video, music and mini_program are rejected exactly like unknown types, with code
            // "2".
            case "video": {
                promise.reject("2", "type " + shareType + " not supported yet");
                return;
            }
            case "music": {
                promise.reject("2", "type " + shareType + " not supported yet");
                return;
            }
            case "mini_program": {
                promise.reject("2", "type " + shareType + " not supported yet");
                return;
            }
            default: {
                // 暂时不支持的分享类型
                promise.reject("2", "type " + shareType + " not supported yet");
                return;
            }
        }
        shareAction.setCallback(new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
                Log.e(TAG, "onStart: " + share_media.getClass().getName());
                synchronized (mShareLock) {
                    mShareSet.add(promise);
                }
            }

            @Override
            public void onResult(SHARE_MEDIA share_media) {
                Log.e(TAG, "onResult: " + share_media.getClass().getName());
                synchronized (mShareLock) {
                    // The contains-then-remove under the lock is what keeps a promise from being
                    // settled twice by the callbacks and the timeout together.
                    if (mShareSet.contains(promise)) {
                        mShareSet.remove(promise);
                        promise.resolve("success");
                        Log.e(TAG, "Share Success");
                    }
                }
            }

            @Override
            public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                Log.e(TAG, "onError: " + share_media.getClass().getName() + "__" + throwable.getMessage());
                synchronized (mShareLock) {
                    if (mShareSet.contains(promise)) {
                        mShareSet.remove(promise);
                        promise.reject("5", throwable.getMessage());
                        Log.e(TAG, "Share Error");
                    }
                }
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {
                Log.e(TAG, "onCancel: " + share_media.getClass().getName());
                synchronized (mShareLock) {
                    if (mShareSet.contains(promise)) {
                        mShareSet.remove(promise);
                        // A cancel resolves with "cancel" rather than rejecting, so JavaScript
                        // must compare the value with "success".
                        promise.resolve("cancel");
                        Log.e(TAG, "Share Cancel");
                    }

                }
            }
        });
        // Returns without waiting; the promise is settled later by the listener or the timeout.
        shareAction.share();
    }

    @ReactMethod
    public void isInstalled(String type, Promise promise) {
        Activity activity = handleCurrentActivity(promise);
        if (activity == null) {
            return;
        }

        SHARE_MEDIA share_media = handleShareMedia(type, promise);
        if (share_media == null) {
            return;
        }
        // Resolves with a boolean instead of rejecting when the app is missing.
        promise.resolve(UMShareAPI.get(getReactApplicationContext()).isInstall(activity, share_media));
    }

    @ReactMethod
    public void isSupported(String type, Promise promise) {
        Activity activity = handleCurrentActivity(promise);
        if (activity == null) {
            return;
        }

        SHARE_MEDIA share_media = handleShareMedia(type, promise);
        if (share_media == null) {
            return;
        }
        promise.resolve(UMShareAPI.get(getReactApplicationContext()).isSupport(activity, share_media));
    }

    private SHARE_MEDIA handleShareMedia(String type, Promise promise) {
        // The type is upper-cased before lookup, so "weixin" and "WEIXIN" map to the same
        // platform. A null type throws NullPointerException, and an unknown one rejects and
        // returns null.
        SHARE_MEDIA share_media = SHARE_MEDIA.convertToEmun(type.toUpperCase());
        // 没有可用的平台
        if (share_media == null) {
            promise.reject("SHARE_ERROR", "Cannot find proper platform " + type);
        }
        return share_media;
    }

    private Activity handleCurrentActivity(Promise promise) {
        // Falls back to the top activity from ActivityStackUtil when the bridge has no current
        // activity.
        Activity activity = getCurrentActivity();
        if (activity == null) {
            activity = ActivityStackUtil.getCurrentTopActivity();
        }
        if (activity == null) {
            promise.reject("SHARE_ERROR", "Cannot get activity instance");
        }
        // 这里不需要回调, 因为有返回值, 外部应该根据不同的结果去进行相应的操作
        return activity;
    }

    @Override
    public void onHostResume() {

    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {

    }

    @Override
    public void onHostStart() {
        Log.e(TAG, "onHostStart");
        // 超时检测
        synchronized (mShareLock) {
            if (mShareSet != null && !mShareSet.isEmpty()) {
                final Set<Promise> shares = new HashSet<>(mShareSet);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mShareLock) {
                            Iterator<Promise> iterator = shares.iterator();
                            while (iterator.hasNext()) {
                                Promise promise = iterator.next();
                                if (mShareSet.contains(promise)) {
                                    mShareSet.remove(promise);
                                    promise.reject("6", "Share timeout");
                                    Log.e(TAG, "Share Timeout");
                                }
                            }
                        }
                    }
                    // 超时时间为 7 秒
                }, 7 * 1000);
            }
        }
    }

    @Override
    public void onHostStop() {

    }
}
