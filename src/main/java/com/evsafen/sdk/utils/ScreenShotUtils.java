/*
 * Public entry point for screenshots. Each method validates the target, fills a
 * ScreenShotTools.ScreenShotParam, and passes it to the matching ScreenShotTools capture. For
 * whole-screen captures it also keeps the param in a static pair keyed by request code. parseData
 * reads it back after the permission result, so the pair is the only state shared between starting
 * and finishing a capture.
 */
package com.evsafen.sdk.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;

public class ScreenShotUtils {

    //request code and param save
    private static Pair<Integer, ScreenShotTools.ScreenShotParam> sRequestCodeParamPair;

    /**
     * onSuccess is called from the thread pool. onError can come from that pool, from the main
     * thread, or from the caller's thread when a view fails validation, so implementations must
     * switch threads before touching the UI.
     */
    public interface ScreenShotCallBack {
        void onSuccess(String imgPath);

        void onError(ScreenShotTools.ErrorCode errorCode, String errorMsg, Exception e);
    }

    /**
     * Uses quality 100 and PNG.
     */
    public static void takePhoneScreenShot(Activity activity, ScreenShotTools.SavePosition position, String filePath,
                                           ScreenShotCallBack back) {
        takePhoneScreenShot(activity, position, filePath, 100, Bitmap.CompressFormat.PNG, back);
    }

    /**
     * isView is false, so CreateBitmapRunnable adds no status bar offset. The request code 20001
     * is the only one parseData accepts, and the stored pair makes this param available to it.
     */
    public static void takePhoneScreenShot(Activity activity, ScreenShotTools.SavePosition position, String filePath,
                                           int quality, Bitmap.CompressFormat format, ScreenShotCallBack callBack) {
        ScreenShotTools.ScreenShotParam param = new ScreenShotTools.ScreenShotParam();
        param.filePath = filePath;
        param.callBack = callBack;
        param.position = position;
        param.format = format;
        param.quality = quality;
        param.isView = false;
        param.requestCode = 20001;
        sRequestCodeParamPair = new Pair<>(param.requestCode, param);
        ScreenShotTools.takePhoneScreenShot(activity, param);
    }

    /**
     * Rejects INVISIBLE views and views with no measured size before any work is queued. mCropRect
     * is in view pixels. Because isView stays true, the crop rect's top is shifted down by the
     * status bar height.
     */
    public static void takeViewScreenShot(View view, RectF mCropRect, ScreenShotTools.SavePosition position,
                                          String filePath, ScreenShotCallBack callBack) {
        if (view.getVisibility() == View.INVISIBLE
                || view.getMeasuredHeight() <= 0
                || view.getMeasuredWidth() <= 0) {
            if (callBack != null) {
                callBack.onError(ScreenShotTools.ErrorCode.ScreenShotFailed, "view is not visible or height 、 width <=0", null);
            }
            return;
        }
        ScreenShotTools.ScreenShotParam param = new ScreenShotTools.ScreenShotParam();
        param.filePath = filePath;
        param.callBack = callBack;
        param.position = position;
        param.mCropRect = mCropRect;
        ScreenShotTools.takeViewScreenShot(view, param);
    }

    /**
     * Same validation as the other view captures. fullContent chooses whether the whole scrolled
     * content or only the visible area is drawn.
     */
    public static void takeScrollViewScreenShot(ScrollView view, boolean fullContent,
                                                ScreenShotTools.SavePosition position, String filePath, ScreenShotCallBack callBack) {
        if (view.getVisibility() == View.INVISIBLE
                || view.getMeasuredHeight() <= 0
                || view.getMeasuredWidth() <= 0) {
            if (callBack != null) {
                callBack.onError(ScreenShotTools.ErrorCode.ScreenShotFailed, "view is not visible or height 、 width <=0", null);
            }
            return;
        }
        ScreenShotTools.ScreenShotParam param = new ScreenShotTools.ScreenShotParam();
        param.filePath = filePath;
        param.callBack = callBack;
        param.position = position;
        param.fullContent = fullContent;
        ScreenShotTools.takeScroolViewScreenShot(view, param);
    }

    /**
     * Same validation as the other view captures. With fullContent, the page is drawn at its
     * scaled content size instead of the view size.
     */
    public static void takeWebViewScreenShot(WebView view, boolean fullContent, ScreenShotTools.SavePosition position,
                                             String filePath, ScreenShotCallBack callBack) {

        if (view.getVisibility() == View.INVISIBLE
                || view.getMeasuredHeight() <= 0
                || view.getMeasuredWidth() <= 0) {
            if (callBack != null) {
                callBack.onError(ScreenShotTools.ErrorCode.ScreenShotFailed, "view is not visible or height 、 width <=0", null);
            }
            return;
        }
        ScreenShotTools.ScreenShotParam param = new ScreenShotTools.ScreenShotParam();
        param.filePath = filePath;
        param.callBack = callBack;
        param.position = position;
        param.fullContent = fullContent;
        ScreenShotTools.takeWebViewScreenShot(view, param);
    }

    /**
     * Saves only to the system photo library. The null path would become the cache directory
     * default, but it is not used for this position.
     */
    public static void takePhoneScreenShot(Activity activity, ScreenShotCallBack back) {
        takePhoneScreenShot(activity, ScreenShotTools.SavePosition.OnlySystemPhotoDirectory, null, back);
    }

    /**
     * Validates the view before delegating; the delegated overload repeats the same check. The
     * capture is saved only to the system photo library, with no crop.
     */
    public static void takeViewScreenShot(View view, ScreenShotCallBack back) {
        if (view.getVisibility() == View.INVISIBLE
                || view.getMeasuredHeight() <= 0
                || view.getMeasuredWidth() <= 0) {
            if (back != null) {
                back.onError(ScreenShotTools.ErrorCode.ScreenShotFailed, "view is not visible or height 、 width <=0", null);
            }
            return;
        }

        takeViewScreenShot(view, null, ScreenShotTools.SavePosition.OnlySystemPhotoDirectory, null, back);
    }

    /**
     * Returns the stored param only when the code matches the stored request code. Otherwise
     * parseData gets null and drops the result.
     */
    public static ScreenShotTools.ScreenShotParam getScreenShotParamByRequestCode(int requestCode) {
        // Returns null if no phone capture has been started since the class was
        // loaded.
        if (sRequestCodeParamPair != null && requestCode == sRequestCodeParamPair.first) {
            return sRequestCodeParamPair.second;
        }
        return null;
    }
}
