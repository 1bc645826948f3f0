/*
 * Bridges a screenshot SDK callback to a React Native promise: a saved file path resolves the
 * promise with that path, and each of three SDK error codes rejects it with its own string code;
 * the path or error message is also written to the debug log.
 */
package com.obdetro.react.utils.screencapture;

import com.facebook.react.bridge.Promise;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.ScreenShotTools;
import com.evsafen.sdk.utils.ScreenShotUtils;

public class ScreenCaptureCallBack implements ScreenShotUtils.ScreenShotCallBack {

    private Promise promise;

    /**
     * The promise is held until the SDK calls back, and whichever callback fires settles it.
     */
    public ScreenCaptureCallBack(Promise promise) {
        this.promise = promise;
    }

    @Override
    public void onSuccess(String filePath) {
        promise.resolve(filePath);
        Log.d("screenshot", "success:" + filePath);
    }

    @Override
    public void onError(ScreenShotTools.ErrorCode code, String message, Exception err) {
        switch (code) {
            case ScreenShotFailed:
                promise.reject("107", message);
                break;
            case SaveImageToCacheFailed:
                promise.reject("111", message);
                break;
            case SaveImageToSystemPhotoFailed:
                promise.reject("110", message);
                break;
        }
        Log.d("screenshot", "error:" + message);
    }
}
