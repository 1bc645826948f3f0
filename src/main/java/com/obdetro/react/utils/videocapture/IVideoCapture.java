/*
 * Contract for a video-capture strategy that is fed one frame's decode results at a time and
 * classifies the whole scan when it stops. In UnuploadVideoStrategy, frames arrive through
 * sendRequestVideoCapture, recognizeSuccessMiddle records a success during the scan,
 * stopVideoCapture reports the run, and delCache resets state between scans. VideoCaptureConfig
 * holds process-wide settings that implementations read.
 */
package com.obdetro.react.utils.videocapture;

import com.syletix.DecodeCodeInfo;

import java.util.Set;

public interface IVideoCapture {
    String I_TAG = "VideoCapture";

    boolean isShouldRecord();

    String getFrameSaveParentPath();

    boolean isCanVideoCapture();

    void sendRequestVideoCapture(int id, int faceIndex, Set<DecodeCodeInfo> decodeInfos, String logInfo);

    void recognizeSuccessMiddle();

    void stopVideoCapture(long captureStartTime);

    void delCache();

    class VideoCaptureConfig {
        /**
         * These fields are static and non-final, so a change made anywhere applies at once to
         * every strategy that reads them.
         */
        public static boolean shouldRecord                   = true;
        public static boolean shouldUpload                   = true;
        // 有效识别图片前的无效图片帧数
        public static int invalidImageFrame                 = 5;
        // 有定位码的情况，识别成功的图片在默认包含时间内，可能还会出现成功图片，单位毫秒
        public static int locationImageIncludeSuccessMs     = 3000;
        // 有定位码的情况，在默认排除的时间之后，不会出现成功图片，单位毫秒
        public static int locationImageExcludeSuccessMs     = 3000;
        public static int maxUploadVideoOneDay               = 3;
        public static int diffTypeSuccessMaxInterval         = 1000;

        /**
         * Builds a one-line dump of every current setting, for logging.
         */
        public static String static2String() {
            return "VideoCaptureConfig{" +
                    "shouldRecord=" + shouldRecord +
                    ", shouldUpload=" + shouldUpload +
                    ", invalidImageFrame=" + invalidImageFrame +
                    ", locationImageIncludeSuccessMs=" + locationImageIncludeSuccessMs +
                    ", locationImageExcludeSuccessMs=" + locationImageExcludeSuccessMs +
                    ", maxUploadVideoOneDay=" + maxUploadVideoOneDay +
                    ", diffTypeSuccessMaxInterval=" + diffTypeSuccessMaxInterval +
                    '}';
        }
    }
}
