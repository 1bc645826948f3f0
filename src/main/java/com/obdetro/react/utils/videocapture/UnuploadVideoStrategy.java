/*
 * Buffers decode results frame by frame in memory and, when a scan ends, classifies it into a
 * video type and logs the result as JSON. Frames enter through sendRequestVideoCapture, which
 * trims the buffer while nothing is located and no success is stored. recognizeSuccessMiddle, run
 * after a recognized frame, picks the frames leading up to that success and stores them as
 * middleSuccessData. stopVideoCapture then builds a VideoMessage from that stored success, or, if
 * there is none, reports the first located run as a failure. delCache clears both pieces of state.
 */
package com.obdetro.react.utils.videocapture;

import com.evsafen.sdk.utils.Log;
import com.evsafen.soupdate.SoUpdateUtils;
import com.syletix.DecodeCodeInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * unUpload视频录制
 */
public class UnuploadVideoStrategy extends AbVideoCapture {

    private static final String                TAG = "VideoCapture_unuploadVideo";

    /**
     * Created on the first getInstance call with double-checked locking, which synchronizes on
     * UploadVideoStrategy.class.
     */
    private static       UnuploadVideoStrategy INSTANCE;

    /**
     * Set by recognizeSuccessMiddle and cleared by delCache. While it is set, stopVideoCapture
     * reports a success instead of a failure and sendRequestVideoCapture stops trimming.
     */
    private              MiddleSuccessData     middleSuccessData;

    /**
     * Frames in arrival order, oldest first. Only the trim in sendRequestVideoCapture and delCache
     * shrink it.
     */
    private              List<FrameInfo>       frameInfoList = new ArrayList<>(300);

    public static UnuploadVideoStrategy getInstance() {
        if (INSTANCE == null) {
            synchronized (UploadVideoStrategy.class) {
                if (INSTANCE == null) {
                    INSTANCE = new UnuploadVideoStrategy();
                }
            }
        }
        return INSTANCE;
    }

    private UnuploadVideoStrategy() {
    }

    @Override
    public String getFrameSaveParentPath() {
        return null;
    }

    @Override
    public boolean isShouldRecord() {
        return VideoCaptureConfig.shouldRecord;
    }

    @Override
    public boolean isCanVideoCapture() {
        return VideoCaptureConfig.shouldRecord;
    }

    @Override
    public void sendRequestVideoCapture(int id, int faceIndex, Set<DecodeCodeInfo> decodeInfos, String logInfo) {
        // Trimming happens only for an unlocated frame before any middle success, so a located run
        // or a stored success window is never cut.
        if (!isLocation(decodeInfos)) {
            if (middleSuccessData != null) {
                // do nothing
            } else {
                // With the default invalidImageFrame of 5, once more than 25 frames are buffered
                // the list is cut to its last 5. For example, 26 frames keep indices 21..25, and
                // appending the current frame then gives 6.
                if (frameInfoList.size() > VideoCaptureConfig.invalidImageFrame + 20) {
                    List<FrameInfo> resultList = new ArrayList<>();
                    int startIndex = frameInfoList.size() - VideoCaptureConfig.invalidImageFrame;
                    for (int i = startIndex; i < frameInfoList.size(); i++) {
                        resultList.add(frameInfoList.get(i));
                    }
                    frameInfoList = resultList;
                }
            }
        }

        FrameInfo frameInfo = new FrameInfo();
        frameInfo.pictureCodes = decodeInfos;
        // Arrival time in milliseconds, used later to measure gaps back from the success frame.
        frameInfo.time = System.currentTimeMillis();
        Log.d(TAG, "当前帧记录成功:" + frameInfo);
        frameInfoList.add(frameInfo);
    }


    @Override
    public void recognizeSuccessMiddle() {
        if (frameInfoList == null || frameInfoList.isEmpty()) {
            return;
        }
        // Acts only when the newest frame is recognized, and that frame's time becomes the
        // reference point.
        if (!isRecognize(frameInfoList.get(frameInfoList.size() - 1).pictureCodes)) {
            return;
        }
        long succesTime = frameInfoList.get(frameInfoList.size() - 1).time;
        int videoType = 0;
        int startIndex = -1;
        // Walks back from the success frame to find where its run begins. Located frames within
        // exclude ms are skipped. The first older located frame sets startIndex just after itself,
        // and one older than include+exclude ms ends the walk as a success. An unlocated frame
        // ends the run: under include ms it is a success, otherwise composite. For example, an
        // unlocated frame at 0 ms followed by located frames at 2000, 4000 and 5000 (the success)
        // gives startIndex 1 and COMPOSITE, since 5000 >= 3000.
        for (int i = frameInfoList.size() - 1; i >= 0; i--) {
            FrameInfo frameInfo = frameInfoList.get(i);
            Set<DecodeCodeInfo> codeInfos = frameInfo.pictureCodes;
            long timePass = succesTime - frameInfo.time;
            if (isLocation(codeInfos)) {
                if (timePass > VideoCaptureConfig.locationImageExcludeSuccessMs) {
                    if (startIndex == -1) {
                        startIndex = i + 1;
                    }
                    if (timePass > VideoCaptureConfig.locationImageIncludeSuccessMs
                            + VideoCaptureConfig.locationImageExcludeSuccessMs) {
                        videoType = VIDEO_TYPE_SUCCESS;
                        break;
                    }
                } else {
                    continue;
                }
            } else {
                startIndex = i + 1;
                videoType = timePass < VideoCaptureConfig.locationImageIncludeSuccessMs
                        ? VIDEO_TYPE_SUCCESS : VIDEO_TYPE_COMPOSITE;
                break;
            }
        }

        // videoType is still 0 only when the walk reached index 0 without breaking, which means
        // every frame is located. The window then starts at frame 0, and the type is a success
        // only if the oldest frame is under include ms old.
        if (videoType == 0) {
            long timePass = succesTime - frameInfoList.get(0).time;
            if (timePass < VideoCaptureConfig.locationImageIncludeSuccessMs) {
                videoType = VIDEO_TYPE_SUCCESS;
                startIndex = 0;
            } else if (timePass < VideoCaptureConfig.locationImageIncludeSuccessMs
                    + VideoCaptureConfig.locationImageExcludeSuccessMs) {
                startIndex = 0;
                videoType = VIDEO_TYPE_COMPOSITE;
            } else if (timePass == VideoCaptureConfig.locationImageIncludeSuccessMs
                    + VideoCaptureConfig.locationImageExcludeSuccessMs) {
                startIndex = 0;
                videoType = VIDEO_TYPE_COMPOSITE;
            } else {
                startIndex = 0;
                videoType = VIDEO_TYPE_COMPOSITE;
            }
        }

        // The run starts at the success frame itself when the frame just before it ended the walk,
        // and that case is marked SUCCESS_SUDDEN.
        if (startIndex == frameInfoList.size() - 1) {
            videoType = VIDEO_TYPE_SUCCESS_SUDDEN;
        }

        // Pulls in up to invalidImageFrame earlier frames as lead-in, then clamps to the list. For
        // example, 8 becomes 3 and 2 becomes 0.
        startIndex = startIndex - VideoCaptureConfig.invalidImageFrame;
        if (startIndex < 0) {
            startIndex = 0;
        } else if (startIndex >= frameInfoList.size()) {
            startIndex = frameInfoList.size() - 1;
        }
        // A later call replaces any success stored earlier in the same scan.
        middleSuccessData = new MiddleSuccessData();
        middleSuccessData.pictureCodesList = getInfoCodesByFrameList(frameInfoList, startIndex, frameInfoList.size());
        middleSuccessData.videoType = videoType;
        // Puts the success source in the tens digit, so source 2 gives 20.
        middleSuccessData.videoSuccessFirst = getSuccessSourceType(frameInfoList.get(frameInfoList.size() - 1).pictureCodes) * 10;
        Log.d(TAG, "中间识别成功:" + middleSuccessData);
    }


    /**
     * Runs at scan end and does not read captureSatrtTime. It builds one VideoMessage and logs it,
     * catching any exception so the caller never sees one.
     */
    @Override
    public void stopVideoCapture(long captureSatrtTime) {
        try {
            if (frameInfoList == null || frameInfoList.isEmpty()) {
                return;
            }
            VideoMessage videoMessage = new VideoMessage();
            // With no middle success, the run starts at the first located frame. It ends at the
            // next unlocated frame, or at the first located frame more than exclude ms after the
            // start. For example, located frames at 0, 1000 and 4000 ms end at the 4000 ms frame,
            // which is excluded.
            if (middleSuccessData == null) {
                int fristSuccess = -1;
                int endIndex = -1;
                int length = frameInfoList.size();
                long time = frameInfoList.get(0).time;
                for (int i = 0; i < length; i++) {
                    Set<DecodeCodeInfo> codeInfos = frameInfoList.get(i).pictureCodes;
                    long timeLocation = frameInfoList.get(i).time;
                    if (isLocation(codeInfos)) {
                        if (fristSuccess == -1) {
                            fristSuccess = i;
                            time = timeLocation;
                            continue;
                        }
                        if (timeLocation - time > VideoCaptureConfig.locationImageExcludeSuccessMs) {
                            endIndex = i;
                            break;
                        } else {
                            continue;
                        }
                    } else if (fristSuccess != -1) {
                        endIndex = i;
                        break;
                    }
                }

                // No end was found, so the run extends to the last frame.
                if (endIndex == -1) {
                    endIndex = frameInfoList.size();
                }
                // No located frame at all means nothing is reported.
                if (fristSuccess == -1) {
                    Log.d(TAG, "无效的识别：" + frameInfoList);
                    return;
                } else {
                    // Lead-in of up to invalidImageFrame frames before the first located one,
                    // clamped at 0.
                    int realStartIndex = fristSuccess - VideoCaptureConfig.invalidImageFrame;
                    if (realStartIndex < 0) {
                        realStartIndex = 0;
                    }
                    videoMessage.codeInfosList = getInfoCodesByFrameList(frameInfoList, realStartIndex, endIndex);
                    videoMessage.videoType = VIDEO_TYPE_FAIL;
                }
            } else {
                // With a middle success, start from its stored frames and check whether a newer
                // recognized frame arrived later. Set.equals compares contents, so a later frame
                // with identical entries counts as nothing new.
                ArrayList<Set<DecodeCodeInfo>> resultCodeInfos = new ArrayList<>(middleSuccessData.pictureCodesList);
                if (!middleSuccessData.pictureCodesList
                        .get(middleSuccessData.pictureCodesList.size() - 1)
                        .equals(frameInfoList.get(frameInfoList.size() - 1).pictureCodes)
                        && isRecognize(frameInfoList.get(frameInfoList.size() - 1).pictureCodes)) {
                    LinkedList<Set<DecodeCodeInfo>> addList = new LinkedList<>();
                    // Collects frames newer than the stored window's last set, which is matched by
                    // reference, and keeps them in time order.
                    for (int i = frameInfoList.size() - 1; i >= 0; i--) {
                        Set<DecodeCodeInfo> codeInfos = frameInfoList.get(i).pictureCodes;
                        if (codeInfos == middleSuccessData.pictureCodesList
                                .get(middleSuccessData.pictureCodesList.size() - 1)) {
                            break;
                        }
                        addList.addFirst(codeInfos);
                    }
                    resultCodeInfos.addAll(addList);
                    // Final source in the hundreds, middle source in the tens, type in the ones.
                    // For example, final source 3, middle source 2 and type 4 give 300 + 20 + 4 =
                    // 324.
                    videoMessage.videoType = getSuccessSourceType(frameInfoList.get(frameInfoList.size() - 1).pictureCodes) * 100
                            + middleSuccessData.videoSuccessFirst
                            + middleSuccessData.videoType;
                } else {
                    // No newer success, so the code is the middle source digit plus the type, for
                    // example 20 + 1 = 21.
                    videoMessage.videoType = middleSuccessData.videoSuccessFirst + middleSuccessData.videoType;
                }
                videoMessage.codeInfosList = resultCodeInfos;
            }
            videoMessage.loadedSoInfo = SoUpdateUtils.getLoadedSoInfo();
            String json = videoMessage.toJson();
            Log.d(TAG, "识别类型确定成功:" + json);
            Log.u(TAG + json);
        } catch (Exception e) {
            e.printStackTrace();
            Log.u(TAG + " handlerFinishEncoder:onResponse" + e.toString());
        }
    }

    /**
     * Must run between scans. Otherwise a stale middleSuccessData would turn the next scan into a
     * success and block trimming.
     */
    @Override
    public void delCache() {
        // Resets the frames and the mid-scan success, as UploadVideoStrategy does.
        frameInfoList = new ArrayList<>(100);
        middleSuccessData = null;
        UploadVideoStrategy.delAllCache();
    }

    /**
     * Same slicing as getInfoCodes, but it reads each FrameInfo's set. endIndex is exclusive.
     */
    private ArrayList<Set<DecodeCodeInfo>> getInfoCodesByFrameList(List<FrameInfo> frameInfoList,
                                                                  int startIndex, int endIndex) {
        ArrayList<Set<DecodeCodeInfo>> subCodeInfoList = new ArrayList<>();
        for (int j = startIndex; j < endIndex; j++) {
            subCodeInfoList.add(frameInfoList.get(j).pictureCodes);
        }
        return subCodeInfoList;
    }

    /**
     * One buffered frame: its decode set and its arrival time in ms.
     */
    private static class FrameInfo {
        Set<DecodeCodeInfo> pictureCodes;
        long time;

        @Override
        public String toString() {
            return "FrameInfo{" +
                    "pictureCodesList=" + pictureCodes +
                    ", time=" + time +
                    '}';
        }
    }


    /**
     * Snapshot taken at a middle success and read by stopVideoCapture.
     */
    private static class MiddleSuccessData {
        // 连续有效的识别结果
        public List<Set<DecodeCodeInfo>> pictureCodesList;
        // 视频类型，取值见 VIDEO_TYPE_*
        public int videoType;
        // 中间识别成功帧的引擎源类型乘以10
        public int videoSuccessFirst;

        @Override
        public String toString() {
            return "MiddleSuccessData{" +
                    "pictureCodesList=" + pictureCodesList +
                    ", videoType=" + videoType +
                    ", videoSuccessFirst=" + videoSuccessFirst +
                    '}';
        }
    }
}
