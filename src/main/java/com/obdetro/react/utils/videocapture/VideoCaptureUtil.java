/*
 * Chooses, on each getInstance call, between an upload-video strategy and a no-upload strategy,
 * and forwards every IVideoCapture call to whichever one is held in the static sVideoCapture.
 * getInstance first refreshes VideoCaptureConfig from the "barcodeScannerView" config at most once
 * per second. It then reloads today's success count from shared preferences when the yyyyMMdd day
 * key changes, and compares that count with maxUploadVideoOneDay. uploadVideoSuccess raises the
 * count and stores it under the current day key. The instance methods depend on getInstance having
 * run first, because sVideoCapture starts out null.
 */
package com.obdetro.react.utils.videocapture;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.evsafen.GlobalEnv;
import com.evsafen.sdk.config.ConfigCenter;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.SharedPreferenceUtil;
import com.syletix.DecodeCodeInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import org.json.JSONObject;

public final class VideoCaptureUtil implements IVideoCapture {
    /**
     * Day key (yyyyMMdd) that uploadSuccessNum belongs to; when a new key differs from it, the
     * count is reloaded for that day.
     */
    private static String sCurrentDay;
    private static final long UPDATE_REQUEST_FREQUENCY = 1000 * 60 * 60; // 1小时



    protected HandlerThread mWork;

    private VideoCaptureUtil() {
    }

    protected class VideoCaptureHandler extends Handler {

        public VideoCaptureHandler(Looper looper) {
            super(looper);
        }

    }

    private static IVideoCapture sVideoCapture;
    private static String TAG = "VideoCapture_util";

    public static final String KEY_LAST_UPLOAD_STRATEGY_TIME = "lastUploadStrategyTime";

    public static final String KEY_UPLOAD_STOP_NUM = "uploadSuccessNum";

    private static VideoCaptureUtil INSTANCE = null;


    private static final String SP_NAME = "VideoCaptureUtil";

    /**
     * 每天已经上传成功的次数
     */
    static int uploadSuccessNum = -1;

    /**
     * Shared formatter and reusable Date; getInstance resets the Date's time before formatting it.
     */
    static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

    static Date date = new Date();

    public static VideoCaptureUtil getInstance() {
        updateConfig();
        date.setTime(System.currentTimeMillis());
        String currentDay = sdf.format(date);

        // On the first call after midnight the new key has no stored value, so the count falls
        // back to the default 0.
        if (!currentDay.equals(sCurrentDay) || uploadSuccessNum < 0) {
            sCurrentDay = currentDay;
            // 更新一下最新的上传次数
            uploadSuccessNum = SharedPreferenceUtil.getPreferences(SP_NAME, currentDay, 0);
        }

        long currentTime = System.currentTimeMillis();

        // With maxUploadVideoOneDay = 3, counts 0, 1 and 2 pick the upload strategy, and a count
        // of 3 or more picks the no-upload strategy.
        if (uploadSuccessNum < VideoCaptureConfig.maxUploadVideoOneDay) {
            IVideoCapture tmp = UploadVideoStrategy.getInstance();
            // Identity comparison, so the switch timestamp is saved and the log line written only
            // when the strategy actually changes.
            if (tmp != sVideoCapture) {
                // 记录一下最后一次切换到上传视频策略的时间
                SharedPreferenceUtil.putPreferences(KEY_LAST_UPLOAD_STRATEGY_TIME, currentTime);
                Log.d(TAG, "使用上传视频策略，" + currentDay + "已上传次数：" + uploadSuccessNum);
                sVideoCapture = tmp;
            }
        } else {
            IVideoCapture tmp = UnuploadVideoStrategy.getInstance();
            if (tmp != sVideoCapture) {
                Log.d(TAG, "使用不上传视频策略，" + currentDay + "已上传次数：" + uploadSuccessNum);
                sVideoCapture = tmp;
            }
        }

        // Double-checked creation of the wrapper; it keeps no state of its own, since all calls go
        // through the static sVideoCapture.
        if (INSTANCE == null) {
            synchronized (VideoCaptureUtil.class) {
                if (INSTANCE == null) {
                    INSTANCE = new VideoCaptureUtil();
                }
            }
        }

        return INSTANCE;
    }

    /**
     * Writes under sCurrentDay, so the count lands on the day that getInstance last computed.
     */
    static void uploadVideoSuccess() {
        uploadSuccessNum++;
        SharedPreferenceUtil.putPreferences(SP_NAME, sCurrentDay, uploadSuccessNum);
    }

    @Override
    public boolean isShouldRecord() {
        // Delegates to the current strategy, which is null until getInstance has run.
        return sVideoCapture.isShouldRecord();
    }

    @Override
    public void sendRequestVideoCapture(int state, int resultCode, Set<DecodeCodeInfo> decodeCodeInfoSet, String codes) {
        sVideoCapture.sendRequestVideoCapture(state, resultCode, decodeCodeInfoSet, codes);
    }

    @Override
    public void recognizeSuccessMiddle() {
        sVideoCapture.recognizeSuccessMiddle();
    }

    @Override
    public void stopVideoCapture(long stopDetectTime) {
        sVideoCapture.stopVideoCapture(stopDetectTime);
    }

    private static final String UPDATE_VIDEO_CAPTURE_URL = GlobalEnv.isProduct() ? "https://ms.prod.example/scanConf/query?pid=%s&vid=%s&gid=%s" : "http://ms.test.example/scanConf/query?pid=%s&vid=%s&gid=%s";

    private static long lastUpdateTime = -1;

    private static void updateConfig() {
        long current = System.currentTimeMillis();
        // Throttle: a call within 1000 ms of the last refresh returns without reading config, and
        // the initial -1 makes the first call always refresh. The timestamp is set before the null
        // check, so when the config is absent, the previous values stay and the next read still
        // waits.
        if (current - lastUpdateTime > 1000) {
            lastUpdateTime = current;
            JSONObject barCodeScannerViewConfig = ConfigCenter.getInstance().getJsonObjectConfig("barcodeScannerView");
            if (barCodeScannerViewConfig == null) return;
            // Each optXxx default applies when its key is missing from the config object.
            VideoCaptureConfig.shouldRecord = barCodeScannerViewConfig.optBoolean("shouldRecord", true);
            VideoCaptureConfig.shouldUpload = barCodeScannerViewConfig.optBoolean("shouldUpload", true);
            VideoCaptureConfig.invalidImageFrame = barCodeScannerViewConfig.optInt("invalidImageFrame", 5);
            VideoCaptureConfig.locationImageIncludeSuccessMs = barCodeScannerViewConfig.optInt("locationImageIncludeSuccessMs", 3000);
            VideoCaptureConfig.locationImageExcludeSuccessMs = barCodeScannerViewConfig.optInt("locationImageExcludeSuccessMs", 3000);
            VideoCaptureConfig.maxUploadVideoOneDay = barCodeScannerViewConfig.optInt("maxUploadVideoOneDay", 3);
            VideoCaptureConfig.diffTypeSuccessMaxInterval = barCodeScannerViewConfig.optInt("diffTypeSuccessMaxInterval", 1000);
        }


    }

    @Override
    public void delCache() {
        sVideoCapture.delCache();
    }

    @Override
    public boolean isCanVideoCapture() {
        return sVideoCapture.isCanVideoCapture();
    }

    @Override
    public String getFrameSaveParentPath() {
        return sVideoCapture.getFrameSaveParentPath();
    }

    public static void delWasteVideo() {
        UploadVideoStrategy.delWasteVideo();
    }
}
