/*
 * Shared base for video-capture strategies, with helpers that read one frame's set of
 * DecodeCodeInfo entries. A frame counts as recognized when any entry has a decode result and as
 * located when any entry has points, and the helpers also slice frame lists by index range and
 * reduce a frame's decode sources to a single code. VideoMessage is the result record that
 * subclasses fill in and turn into JSON for the logs. The VIDEO_TYPE_* constants classify a
 * capture, and subclasses add source codes on top of them.
 */
package com.obdetro.react.utils.videocapture;

import android.graphics.Point;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.syletix.DecodeCodeInfo;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 视频捕获抽象类
 */
public abstract class AbVideoCapture implements IVideoCapture {

    /**
     * Tag prefixed to the log line written when VideoMessage serialization fails.
     */
    private static final String TAG              = "VideoCapture_AbVideoCapture";
    /**
     * Type codes sit in the ones digit. UnuploadVideoStrategy adds the success source times 10 and
     * times 100 on top of them, so each constant must stay below 10.
     */
    protected static final int    VIDEO_TYPE_SUCCESS        = 1;
    protected static final int    VIDEO_TYPE_SUCCESS_SUDDEN = 2;
    protected static final int    VIDEO_TYPE_FAIL           = 3;
    protected static final int    VIDEO_TYPE_COMPOSITE      = 4;

    /**
     * Precondition: codeInfos is non-empty. An empty list makes get(-1) throw
     * IndexOutOfBoundsException.
     */
    protected boolean isLastRecognize(ArrayList<Set<DecodeCodeInfo>> codeInfos) {
        return isRecognize(codeInfos.get(codeInfos.size() - 1));
    }

    /**
     * Returns true as soon as any entry has a non-empty decode result. An empty set gives false.
     */
    protected boolean isRecognize(Set<DecodeCodeInfo> infoList) {
        boolean isRecognize = false;
        for (DecodeCodeInfo decodeCodeInfo : infoList) {
            if (!TextUtils.isEmpty(decodeCodeInfo.getDecodeResult())) {
                isRecognize = true;
                break;
            }
        }

        return isRecognize;
    }

    /**
     * Located means at least one entry carries a non-null, non-empty point list, whatever its
     * decode result. An empty set gives false.
     */
    protected boolean isLocation(Set<DecodeCodeInfo> infoList) {
        boolean isLocation = false;
        for (DecodeCodeInfo decodeCodeInfo : infoList) {
            List<Point> locationList = decodeCodeInfo.getLocation();
            if (locationList != null && !locationList.isEmpty()) {
                isLocation = true;
                break;
            }
        }
        return isLocation;
    }

    /**
     * Copies the set references from startIndex inclusive to endIndex exclusive into a new list.
     * If startIndex is not below endIndex the list is empty, and indices outside 0..size throw.
     */
    protected ArrayList<Set<DecodeCodeInfo>> getInfoCodes(ArrayList<Set<DecodeCodeInfo>> codeInfosList,
                                                          int startIndex, int endIndex) {
        ArrayList<Set<DecodeCodeInfo>> subCodeInfoList = new ArrayList<>();
        for (int j = startIndex; j < endIndex; j++) {
            subCodeInfoList.add(codeInfosList.get(j));
        }
        return subCodeInfoList;
    }

    /**
     * 识别成功帧的引擎源：只有一个引擎源时返回该源，多个引擎源时返回1，没有时返回0
     */
    protected int getSuccessSourceType(Set<DecodeCodeInfo> infoSet) {
        if (infoSet == null || infoSet.isEmpty()) {
            return 0;
        }
        // One-element array so the consumer can write the result. Observable.fromIterable with no
        // scheduler runs synchronously on subscribe, so source[0] is set before the return.
        final int[] source = new int[1];
        // Keeps entries with a known source and a non-empty result, deduplicates their source ids,
        // then picks the single id, or 1 for several, or 0 for none. For example, sources {3,3}
        // give 3 and {2,3} give 1.
        Observable.fromIterable(infoSet)
                .filter(decodeCodeInfo ->
                        decodeCodeInfo.getSource() != DecodeCodeInfo.SOURCE_NONE && !TextUtils.isEmpty(decodeCodeInfo.getDecodeResult()))
                .map(new Function<DecodeCodeInfo, Integer>() {
                    @Override
                    public Integer apply(DecodeCodeInfo decodeCodeInfo) throws Exception {
                        return decodeCodeInfo.getSource();
                    }
                })
                .distinct()
                .toList()
                .subscribe(new Consumer<List<Integer>>() {
                    @Override
                    public void accept(List<Integer> intSources) throws Exception {
                        if (intSources == null || intSources.isEmpty()) {
                            source[0] = 0;
                        } else if (intSources.size() == 1) {
                            source[0] = intSources.get(0);
                        } else {
                            source[0] = 1;
                        }
                    }
                });

        return source[0];
    }


    /**
     * Jackson serializes this through its public getters, so the JSON carries videoType, videoUrl,
     * codeInfosList, videoPath and loadedSoInfo.
     */
    static class VideoMessage {
        /**
         * Either a bare VIDEO_TYPE_* value or one with source digits added by the subclass.
         */
        int                    videoType;
        String                 videoUrl;
        List<Set<DecodeCodeInfo>> codeInfosList;
        String                 videoPath;
        String                 loadedSoInfo;

        public int getVideoType() {
            return videoType;
        }

        public void setVideoType(int videoType) {
            this.videoType = videoType;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public void setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        public List<Set<DecodeCodeInfo>> getCodeInfosList() {
            return codeInfosList;
        }

        public void setCodeInfosList(List<Set<DecodeCodeInfo>> codeInfosList) {
            this.codeInfosList = codeInfosList;
        }

        public String getVideoPath() {
            return videoPath;
        }

        public void setVideoPath(String videoPath) {
            this.videoPath = videoPath;
        }

        public String getLoadedSoInfo() {
            return loadedSoInfo;
        }

        public void setLoadedSoInfo(String loadedSoInfo) {
            this.loadedSoInfo = loadedSoInfo;
        }

        @Override
        public String toString() {
            return "VideoMessage{" +
                    "videoType=" + videoType +
                    ", videoUrl='" + videoUrl + '\'' +
                    ", codeInfosList=" + codeInfosList +
                    ", videoPath='" + videoPath + '\'' +
                    ", loadedSoInfo='" + loadedSoInfo + '\'' +
                    '}';
        }

        public String toJson() {
            ObjectMapper om = new ObjectMapper();
            // The toString text is the fallback returned if Jackson fails, so callers always get a
            // string.
            String json = toString();
            try {
                json = om.writeValueAsString(this);
            } catch (JsonProcessingException e) {
                UELogHelper.getInstance(ApplicationUtil.getContext())
                        .saveLog(TAG + "json转换失败" + e);
                e.printStackTrace();
            }
            return json;
        }
    }
}
