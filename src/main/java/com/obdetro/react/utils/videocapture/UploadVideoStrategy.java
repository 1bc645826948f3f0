/*
 * Collects the frame pictures saved during a scan, compresses a chosen run of them into one gzip
 * file, then uploads it or only logs it. Each frame's file path and decoded-code set are kept side
 * by side in two parallel lists. The recording, trimming, snapshot and encoding work all runs as
 * tasks on one single-thread executor, so those steps happen one at a time in the order they were
 * submitted. sendRequestVideoCapture appends frames, recognizeSuccessMiddle snapshots a window
 * ending at a mid-scan success, stopVideoCapture picks the frames to encode, and delCache resets
 * the state and clears the temp files. The temp directories and a free-disk check are settled
 * once, when the class loads.
 */
package com.obdetro.react.utils.videocapture;

import android.os.Environment;
import android.text.TextUtils;

import com.obdetro.react.utils.HttpUtil;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.DiskUtil;
import com.evsafen.sdk.utils.Log;
import com.evsafen.soupdate.SoUpdateUtils;
import com.syletix.DecodeCodeInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.GZIPOutputStream;

/**
 * Process-wide singleton strategy. Its frame lists and snapshot are instance fields, but the
 * executor, temp paths and disk flag are static and shared.
 */
public class UploadVideoStrategy extends AbVideoCapture {
    private static final String TAG = "VideoCapture_uploadVideo";

    /**
     * Picked once at class load from GlobalEnv.isProduct(), so switching environments later has no
     * effect on the upload target.
     */
    private static final String UPLOAD_VIDEO_CAPTURE_FILE = GlobalEnv.isProduct() ?
            "https://upload-prod.example/upload/scanVideo" :
            "http://upload-test.example/upload/scanVideo";

    /**
     * Cleared only by the static disk check below. Once false, isShouldRecord returns false and
     * getFrameSaveParentPath returns null for the life of the process.
     */
    private static boolean sDiskEnough = true;

    private static UploadVideoStrategy INSTANCE = null;
    /**
     * With exactly one worker thread, queued tasks never overlap, and the frame lists need no
     * locking while worker tasks touch them. newFixedThreadPool returns a ThreadPoolExecutor,
     * which is what lets isCanVideoCapture cast it and read its queue.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(1);

    /**
     * Frame file paths in capture order. Index i here always pairs with index i in pictureCodes,
     * because every add and trim changes both lists together.
     */
    private ArrayList<String> pictures = new ArrayList<String>(100);
    /**
     * Decoded-code set for each frame, parallel to pictures. A set that isLocation accepts marks a
     * frame where a code was located.
     */
    private ArrayList<Set<DecodeCodeInfo>> pictureCodes = new ArrayList<Set<DecodeCodeInfo>>(100);

    /**
     * Non-null only after recognizeSuccessMiddle has snapshotted a success window. While it is
     * set, trimming in sendRequestVideoCapture stops and stopVideoCapture encodes the snapshot
     * instead of searching. delCache clears it.
     */
    private MiddleSuccessData middleSuccessData;

    static {
        // The text carries a unit suffix. KB alone marks the disk as too full, MB text without a
        // comma is compared against a computed minimum, and any other form leaves recording
        // enabled.
        String availableInternalSize = DiskUtil.getAvailableInternalMemorySize();
        if (!TextUtils.isEmpty(availableInternalSize)) {
            double minAvailableSize;
            if (availableInternalSize.contains("KB")) {
                sDiskEnough = false;
            } else if (availableInternalSize.contains("MB") && !availableInternalSize.contains(",")) {
                String availableSizeMb = availableInternalSize.replace("MB", "");
                // Worked example with made-up config values: interval sums of 1000 and
                // invalidImageFrame 10 give 1000 * 0.03 * 1.4 + 10 = 52. The next line doubles
                // that to 104, so 104 MB free or less disables recording.
                minAvailableSize =
                        (VideoCaptureConfig.diffTypeSuccessMaxInterval + VideoCaptureConfig.locationImageExcludeSuccessMs +
                                VideoCaptureConfig.locationImageIncludeSuccessMs) * 0.03 * 1.4 +
                                VideoCaptureConfig.invalidImageFrame;

                minAvailableSize *= 2;

                // The text left after removing "MB" is parsed as an integer and compared with the
                // doubled minimum. The log line records both numbers and the config.
                if (!TextUtils.isEmpty(availableSizeMb) && Integer.valueOf(availableSizeMb) <= minAvailableSize) {
                    sDiskEnough = false;
                    UELogHelper.getInstance(ApplicationUtil.getContext())
                            .saveLog(TAG + "当前可用" + availableInternalSize + ",最少需要" + minAvailableSize + "MB，空间不足," + VideoCaptureConfig.static2String());
                }
            }
        }
    }

    /**
     * These initial values are always replaced by the static block below. The trailing slash
     * matters: stopVideoCapture appends file names directly, and getFrameSaveParentPath strips it.
     */
    private static String TEMP_FILE_PATH = ApplicationUtil.getApplication().getExternalCacheDir() + "/temp_pic/";
    private static String TEMP_VIDEP_PATH = ApplicationUtil.getApplication().getExternalCacheDir() + "/temp_mp4/";

    static {
        // Falls back to internal app storage when external storage is removable and not mounted,
        // or when the external cache directory is null. Otherwise it uses the external cache
        // directory.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
                Environment.isExternalStorageRemovable()) {
            TEMP_FILE_PATH = ApplicationUtil.getApplication().getFilesDir() + "/temp_pic/";
            TEMP_VIDEP_PATH = ApplicationUtil.getApplication().getFilesDir() + "/temp_mp4/";
            Log.u(TAG + " dir: " + TEMP_FILE_PATH);
        } else {
            if (ApplicationUtil.getApplication().getExternalCacheDir() == null) {
                TEMP_FILE_PATH = ApplicationUtil.getApplication().getFilesDir() + "/temp_pic/";
                TEMP_VIDEP_PATH = ApplicationUtil.getApplication().getFilesDir() + "/temp_mp4/";
                Log.u(TAG + " dir: " + TEMP_FILE_PATH);
            } else {
                TEMP_FILE_PATH = ApplicationUtil.getApplication().getExternalCacheDir() + "/temp_pic/";
                TEMP_VIDEP_PATH = ApplicationUtil.getApplication().getExternalCacheDir() + "/temp_mp4/";
                Log.u(TAG + " dir: " + TEMP_FILE_PATH);
            }
        }

        // Both directories must exist before frames are written or videos encoded into them.
        createDir(TEMP_FILE_PATH);
        createDir(TEMP_VIDEP_PATH);
    }

    /**
     * Uses mkdir, which creates only the last path level, so the parent cache or files directory
     * must already exist. An empty path is ignored.
     */
    private static void createDir(String childDirPath){
        if(!TextUtils.isEmpty(childDirPath)) {
            File destDirPath = new File(childDirPath);
            if (!destDirPath.exists()) {
                destDirPath.mkdir();
            }
        }
    }

    /**
     * Snapshot made by recognizeSuccessMiddle: the frames from the start of the success window to
     * the last frame, with their codes. It also holds a type code and the tens digit that comes
     * from the success source type.
     */
    private static class MiddleSuccessData {
        List<String> pictures;
        List<Set<DecodeCodeInfo>> pictureCodes;
        int videoType;
        int videoSuccessFirst;

        @Override
        public String toString() {
            return "MiddleSuccessData{" +
                    "pictures=" + pictures +
                    ", pictureCodesList=" + pictureCodes +
                    ", videoType=" + videoType +
                    ", videoSuccessFirst=" + videoSuccessFirst +
                    '}';
        }
    }

    private UploadVideoStrategy() {
    }

    /**
     * Creates the instance lazily on the first call. Later calls return the same object.
     */
    public static UploadVideoStrategy getInstance() {
        if (INSTANCE == null) {
            synchronized (UploadVideoStrategy.class) {
                if (INSTANCE == null) {
                    INSTANCE = new UploadVideoStrategy();
                }
            }
        }

        return INSTANCE;
    }

    @Override
    public void delCache() {
        pictures = new ArrayList<>(100);
        pictureCodes = new ArrayList<>(100);
        middleSuccessData = null;

        executorService.submit(new Runnable() {
            @Override
            public void run() {
                delAllCache();
            }
        });
    }

    /**
     * Empties the picture directory completely. In the video directory it removes only paths
     * ending in "tmp", so finished .gz files survive until the upload deletes them or
     * delWasteVideo runs.
     */
    static synchronized void delAllCache() {
        Log.d(TAG, "删除所有缓存文件:" + System.currentTimeMillis());
        File tempFile = new File(TEMP_FILE_PATH);
        if (tempFile.exists()) {
            File[] files = tempFile.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.exists()) {
                        Log.d(TAG, "删除文件：" + file.getAbsolutePath());
                        file.delete();
                    }
                }
            }
        }

        tempFile = new File(TEMP_VIDEP_PATH);
        if (tempFile.exists()) {
            File[] files = tempFile.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file != null && file.getAbsolutePath().endsWith("tmp")) {
                        Log.d(TAG, "删除文件：" + file.getAbsolutePath());
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Unlike delAllCache, this removes every file in the video directory, including .gz files not
     * yet uploaded. It runs directly on the caller's thread, not on the executor.
     */
    public static void delWasteVideo() {
        Log.d(TAG, "删除视频文件:" + System.currentTimeMillis());
        File tempFile = new File(TEMP_VIDEP_PATH);
        if (tempFile.exists()) {
            File[] files = tempFile.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file != null) {
                        Log.d(TAG, "删除文件：" + file.getAbsolutePath());
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Writes the raw bytes of each file in the half-open range [startIndex, endIndex) one after
     * another into a single gzip stream, with no separators or lengths between them. If startIndex
     * equals endIndex, the result is an empty gzip file. A missing source file raises
     * NullPointerException, which the caller's catch handles.
     */
    private void encodeVideo(File destFile, List<String> sourceFilePathList, int startIndex, int endIndex) throws IOException {
        byte[] buffer = new byte[1024];
        GZIPOutputStream gzipOstream;
        int byteSize;
        gzipOstream = new GZIPOutputStream(new FileOutputStream(destFile));
        for (int i = startIndex; i < endIndex; i++) {
            String path = sourceFilePathList.get(i);
            File srcFile = new File(path);
            if (!srcFile.exists()) {
                throw new NullPointerException("文件" + path + "不存在");
            }

            FileInputStream istream = new FileInputStream(path);

            while ((byteSize = istream.read(buffer)) > 0) {
                gzipOstream.write(buffer, 0, byteSize);
            }

            istream.close();
        }

        gzipOstream.finish();
        gzipOstream.close();
    }


    /**
     * Frame files are named by a number, and this reads the last path segment as a long. For
     * example, ".../temp_pic/12345" gives 12345. Any parse failure returns 0, which
     * sendRequestVideoCapture treats as an invalid frame.
     */
    private long parsePath(String path) {
        long timestamp = 0L;
        try {
            String[] arr = path.split("/");
            int length = arr.length;
            timestamp = Long.parseLong(arr[length - 1]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return timestamp;
    }

    @Override
    public void sendRequestVideoCapture(int sourceType, int errorCountInc, Set<DecodeCodeInfo> codeInfoSet, final String picture) {
        // Rejects an empty path, a missing file or a name that is not a positive number before
        // anything is queued.
        if (TextUtils.isEmpty(picture) || !new File(picture).exists()
                || parsePath(picture) <= 0) {
            Log.d(TAG, "无效的文件路径,picture:" + picture + " ; codeInfo:" + codeInfoSet);
            return;
        }

        executorService.submit(new Runnable() {
            @Override
            public void run() {
                // Checked again on the worker, because a deletion task queued earlier may have
                // removed the file in the meantime.
                if (!new File(picture).exists()) {
                    return;
                }

                // Trims only while no location is being seen and no snapshot exists, keeping the
                // newest invalidImageFrame frames. Example with invalidImageFrame 10: at 31
                // frames, deleteEndIndex is 21, indices 21..30 are kept, files 0..20 are deleted,
                // and the new frame makes 11.
                if (!isLocation(codeInfoSet) && middleSuccessData == null &&
                        pictures.size() > VideoCaptureConfig.invalidImageFrame + 20) {
                    ArrayList<String> tempPictures = new ArrayList<>();
                    ArrayList<Set<DecodeCodeInfo>> tempPictureCodes = new ArrayList<>();

                    long startDeleteTimestamp = -1L;
                    int deleteEndIndex = pictures.size() - VideoCaptureConfig.invalidImageFrame;

                    for (int i = deleteEndIndex; i < pictures.size(); i++) {
                        tempPictures.add(pictures.get(i));
                        tempPictureCodes.add(pictureCodes.get(i));
                    }

                    // The deletion is timed only outside production, and the -1 sentinel skips the
                    // log otherwise.
                    if (!GlobalEnv.isProduct()) {
                        startDeleteTimestamp = System.currentTimeMillis();
                    }

                    for (int i = 0; i < deleteEndIndex; i++) {
                        String picture = pictures.get(i);
                        File picFile = new File(picture);
                        picFile.delete();
                    }

                    if (startDeleteTimestamp != -1L) {
                        Log.d(TAG, "删除" + deleteEndIndex + "个无用图片耗时：" + (System.currentTimeMillis() - startDeleteTimestamp));
                    }

                    // Swaps in new lists rather than removing entries in place, which keeps the
                    // two lists aligned.
                    pictures = tempPictures;
                    pictureCodes = tempPictureCodes;

                    Log.d(TAG, "deletePictures:" + pictureCodes);
                }

                pictures.add(picture);
                pictureCodes.add(codeInfoSet);
                Log.d(TAG, "图片保存成功,picture:" + picture + " ; codeInfo:" + codeInfoSet);
            }
        });
    }

    @Override
    public boolean isCanVideoCapture() {
        if (!VideoCaptureConfig.shouldRecord) {
            return false;
        }

        ThreadPoolExecutor executor = (ThreadPoolExecutor) executorService;
        // Counts only tasks still waiting, not the one running. More than two pending tasks tells
        // callers to skip capturing this frame.
        boolean result = executor.getQueue().size() <= 2;
        if (!result) {
            Log.d(TAG, "queue此时不可用");
        }

        return result;
    }

    @Override
    public String getFrameSaveParentPath() {
        // Drops the trailing slash from the picture directory. Returns null when recording is off
        // or the disk check failed.
        return isShouldRecord() ? TEMP_FILE_PATH.substring(0, TEMP_FILE_PATH.length() - 1) : null;
    }

    @Override
    public boolean isShouldRecord() {
        return VideoCaptureConfig.shouldRecord && sDiskEnough;
    }

    @Override
    public void stopVideoCapture(long diffTime) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "停止视频采集");
                    if (pictures == null || pictures.isEmpty()) {
                        return;
                    }

                    // Shallow copies, so the search below works on a fixed set of frames even if
                    // the list fields are later replaced.
                    ArrayList<String> tempPictures = (ArrayList<String>) pictures.clone();
                    ArrayList<Set<DecodeCodeInfo>> tempPictureCodes = (ArrayList<Set<DecodeCodeInfo>>) pictureCodes.clone();

                    if (tempPictures.isEmpty() || tempPictureCodes.isEmpty()) {
                        return;
                    }

                    long currentTime = System.currentTimeMillis();
                    String encodeName = TEMP_VIDEP_PATH + currentTime + ".tmp";
                    File encodeFile = new File(encodeName);

                    VideoMessage videoMessage = new VideoMessage();
                    List<String> encodeList;
                    List<Set<DecodeCodeInfo>> infoCodes;
                    //中间识别成功的，只需要把剩余部分的图片合成视频就可以了
                    if (middleSuccessData == null) {
                        //最后识别不成功的，从第一次定位成功的图片开始，直到定位结束或超出时长为止
                        long startTimestamp = parsePath(tempPictures.get(0));
                        // Finds the first located frame, then ends the window (exclusive) at the
                        // first unlocated frame after it. It also ends at the first frame more
                        // than locationImageExcludeSuccessMs after the start. Example: located
                        // frames 2, 3, 4 and an unlocated frame 5 give start 2, end 5.
                        int endLocationIndex = -1;
                        int startLocationIndex = -1;
                        for (int i = 0, len = tempPictures.size(); i < len; i++) {
                            Set<DecodeCodeInfo> decodeInfos = tempPictureCodes.get(i);
                            String pictureName = tempPictures.get(i);

                            if (isLocation(decodeInfos)) {
                                if (startLocationIndex == -1) {
                                    startLocationIndex = i;
                                    startTimestamp = parsePath(pictureName);
                                }
                            } else if (startLocationIndex != -1) {
                                endLocationIndex = i;
                                break;
                            }

                            if (startLocationIndex != -1) {
                                long currentTimestamp = parsePath(pictureName);
                                if (currentTimestamp - startTimestamp > VideoCaptureConfig.locationImageExcludeSuccessMs) {
                                    endLocationIndex = i;
                                    break;
                                }
                            }
                        }

                        // If the located run reaches the last frame, the window ends at the list
                        // size.
                        if (endLocationIndex == -1) {
                            endLocationIndex = tempPictures.size();
                        }

                        if (startLocationIndex == -1) {
                            Log.d(TAG, "无效的识别：" + tempPictureCodes);
                            return;
                        }


                        // Reaches back invalidImageFrame frames before the first location, clamped
                        // at 0. With start 2 and invalidImageFrame 10, encoding covers frames
                        // 0..4.
                        startLocationIndex -= VideoCaptureConfig.invalidImageFrame;

                        startLocationIndex = startLocationIndex >= 0 ? startLocationIndex : 0;

                        encodeVideo(encodeFile, tempPictures, startLocationIndex, endLocationIndex);
                        // Type 3 marks a video made without a mid-scan success.
                        videoMessage.videoType = 3;

                        infoCodes = getInfoCodes(tempPictureCodes, startLocationIndex, endLocationIndex);
                    } else {
                        // Copies of the snapshot, so appending to them leaves middleSuccessData
                        // unchanged.
                        List<String> sourcePictures = new ArrayList<>(middleSuccessData.pictures);
                        List<Set<DecodeCodeInfo>> sourcePictureCodes = new ArrayList<>(middleSuccessData.pictureCodes);

                        String middleSuccessLastPicture = middleSuccessData.pictures.get(middleSuccessData.pictures.size() - 1);
                        String lastPicture = tempPictures.get(tempPictures.size() - 1);

                        //最后的定位数据和中间是不一致，那么需要把剩下部分的图片合成到视频中
                        if (!middleSuccessLastPicture.equals(lastPicture) && isLastRecognize(tempPictureCodes)) {
                            // Walks back from the newest frame until the snapshot's last path,
                            // inserting at the front so the added frames stay in capture order.
                            // Because trimming stops once a snapshot exists, that path normally
                            // remains in the list.
                            List<Set<DecodeCodeInfo>> tempInfoCodesList = new LinkedList<>();
                            List<String> tempPicturesInfo = new LinkedList<>();

                            for (int i = tempPictures.size() - 1; i >= 0; i--) {
                                String picture = tempPictures.get(i);
                                if (picture.equals(middleSuccessData.pictures.get(middleSuccessData.pictures.size() - 1))) {
                                    break;
                                }

                                tempInfoCodesList.add(0, tempPictureCodes.get(i));
                                tempPicturesInfo.add(0, picture);
                            }

                            sourcePictureCodes.addAll(tempInfoCodesList);
                            sourcePictures.addAll(tempPicturesInfo);

                            // Builds videoType from digits: hundreds from the final success
                            // source, tens from the mid success, and units from the snapshot type.
                            // With source values 1 then 2 and snapshot type 4, the result is 200 +
                            // 10 + 4 = 214.
                            int tempVideoSuccessFirst = middleSuccessData.videoSuccessFirst;
                            Set<DecodeCodeInfo> lastInfoCodes = tempPictureCodes.get(tempPictureCodes.size() - 1);
                            tempVideoSuccessFirst += getSuccessSourceType(lastInfoCodes) * 100;
                            videoMessage.videoType = tempVideoSuccessFirst + middleSuccessData.videoType;

                        } else {
                            // No new recognized frames after the snapshot, so only the tens and
                            // units digits are set. In the same example that gives 14.
                            videoMessage.videoType = middleSuccessData.videoSuccessFirst + middleSuccessData.videoType;
                        }

                        infoCodes = sourcePictureCodes;
                        encodeList = sourcePictures;

                        // The whole merged list is encoded, unlike the range used in the
                        // no-snapshot branch.
                        encodeVideo(encodeFile, encodeList, 0, encodeList.size());
                    }

                    videoMessage.codeInfosList = infoCodes;

                    // The name changes from .tmp to .gz only after encoding finishes, and
                    // delAllCache deletes only the .tmp name, so a finished file is kept for
                    // upload.
                    String videoName = TEMP_VIDEP_PATH + currentTime + ".gz";
                    encodeFile.renameTo(new File(videoName));

                    videoMessage.videoPath = videoName;

                    Log.d(TAG, "视频压缩成功:" + videoMessage);

                    startUploadFile(videoMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.u(TAG + " handlerFinishEncoder:onResponse" + e.toString());
                } finally {
                    // Runs on every exit, including the early returns and exceptions, so each stop
                    // resets the lists and the snapshot and queues temp-file cleanup.
                    delCache();
                }
            }
        });
    }

    @Override
    public void recognizeSuccessMiddle() {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (pictures == null || pictures.isEmpty()) {
                        return;
                    }

                    // A snapshot is taken only when the newest frame was recognized.
                    if (!isLastRecognize(pictureCodes)) {
                        return;
                    }

                    int lastIndex = pictures.size() - 1;
                    String lastPicture = pictures.get(lastIndex);
                    int validIndex = -1;
                    long lastTimestamp = parsePath(lastPicture);

                    // 0 means the scan reached the first picture without deciding a type
                    int videoType = 0;

                    // Scans backward from the newest frame. Located frames within
                    // locationImageExcludeSuccessMs are skipped. The first located frame beyond
                    // that sets validIndex once, and a located frame beyond include+exclude gives
                    // type 1. An unlocated frame sets validIndex to the frame after it, giving
                    // type 4 if at least locationImageIncludeSuccessMs old, else 1.
                    for (int i = lastIndex; i >= 0; i--) {
                        Set<DecodeCodeInfo> decodeInfos = pictureCodes.get(i);
                        String pictureName = pictures.get(i);

                        long currentTimestamp = parsePath(pictureName);

                        long diffTime = lastTimestamp - currentTimestamp;

                        if (isLocation(decodeInfos)) {
                            if (diffTime <= VideoCaptureConfig.locationImageExcludeSuccessMs) {
                                continue;
                            }
                            validIndex = validIndex == -1 ? i + 1 : validIndex;
                            if (diffTime <= VideoCaptureConfig.locationImageIncludeSuccessMs +
                                    VideoCaptureConfig.locationImageExcludeSuccessMs) {
                                continue;
                            }
                            videoType = 1;
                        } else {
                            validIndex = i + 1;
                            videoType = diffTime >= VideoCaptureConfig.locationImageIncludeSuccessMs ? 4 : 1;
                        }
                        break;
                    }

                    // The scan ran out without a decision, so the window starts at frame 0. The
                    // type comes from the total time span: under locationImageIncludeSuccessMs
                    // gives 1, otherwise 4.
                    if (videoType == 0) {
                        validIndex = 0;
                        String firstPicture = pictures.get(0);
                        long firstTimestamp = parsePath(firstPicture);
                        long diffTimestamp = lastTimestamp - firstTimestamp;
                        if (diffTimestamp < VideoCaptureConfig.locationImageIncludeSuccessMs) {
                            videoType = 1;
                        } else {
                            videoType = 4;
                        }
                    }

                    // A window that starts at the newest frame overrides the type with 2.
                    if (validIndex == lastIndex) {
                        videoType = 2;
                    }

                    // Adds invalidImageFrame frames of lead-in, then clamps the index into
                    // 0..size-1, so the snapshot always holds at least the newest frame.
                    validIndex = validIndex - VideoCaptureConfig.invalidImageFrame;

                    validIndex = validIndex < 0 ? 0 : validIndex;
                    validIndex = validIndex >= pictures.size() ? pictures.size() - 1 : validIndex;

                    List<Set<DecodeCodeInfo>> infoCodesList = new ArrayList<>();
                    List<String> picturesList = new ArrayList<>();

                    for (int i = validIndex; i < pictures.size(); i++) {
                        infoCodesList.add(pictureCodes.get(i));
                        picturesList.add(pictures.get(i));
                    }

                    middleSuccessData = new MiddleSuccessData();
                    middleSuccessData.pictureCodes = infoCodesList;
                    middleSuccessData.pictures = picturesList;
                    middleSuccessData.videoType = videoType;
                    // The success source of the newest frame becomes the tens digit, which
                    // stopVideoCapture later adds into videoType.
                    middleSuccessData.videoSuccessFirst = getSuccessSourceType(pictureCodes.get(pictureCodes.size() - 1)) * 10;

                    Log.d(TAG, "中间识别成功:" + middleSuccessData);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.u(TAG + "#recognizeSuccessMiddle:" + e.toString());
                }
            }
        });
    }

    /**
     * With uploads disabled, the message is only logged, with loaded-library info attached, and
     * the .gz file stays on disk. With uploads enabled, a file that no longer exists produces no
     * upload and no callback.
     */
    private void startUploadFile(final VideoMessage videoMessage) {
        if (!VideoCaptureConfig.shouldUpload) {
            videoMessage.loadedSoInfo = SoUpdateUtils.getLoadedSoInfo();
            Log.d(TAG, "视频配置为不上传:" + videoMessage.toJson());
            Log.u(TAG + videoMessage.toJson());
            return;
        }

        Log.d(TAG, "视频开始上传");
        final File file = new File(videoMessage.videoPath);
        if (file.exists()) {
            HttpUtil.uploadFile(UPLOAD_VIDEO_CAPTURE_FILE, new File(videoMessage.videoPath), new HttpUtil.OnUploadFileListener() {

                @Override
                public void onSuccess(String resourceURI) {
                    // On success the local path is replaced by the returned URI before the message
                    // is serialized, so the log carries the remote location.
                    videoMessage.videoUrl = resourceURI;
                    videoMessage.videoPath = null;

                    videoMessage.loadedSoInfo = SoUpdateUtils.getLoadedSoInfo();

                    String jsonString = videoMessage.toJson();

                    Log.d(TAG, "视频上传成功：" + jsonString);

                    VideoCaptureUtil.uploadVideoSuccess();
                    Log.u(TAG + jsonString);

                    // The local .gz is deleted after the upload finishes, on success here and on
                    // failure below, so each upload is attempted only once.
                    if (file.exists()) {
                        file.delete();
                    }
                }

                @Override
                public void onFailed() {
                    Log.d(TAG, "视频上传失败");
                    if (file.exists()) {
                        file.delete();
                    }

                    Log.u(TAG + ":video capture upload fail");
                }
            });
        }


    }
}
