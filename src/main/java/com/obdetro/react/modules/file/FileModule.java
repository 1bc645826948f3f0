/*
 * Exposes file operations to React Native JavaScript: downloading into an app directory, reading,
 * writing, hashing, sizing, listing and deleting files, and querying storage space. Most methods
 * resolve a relative path against the directory FileUtil.getDirectory returns for a location tag.
 * Before touching the disk, they check with isInsideDirectory that the canonical result stays
 * within that directory. getAvailableFile rejects the promise itself and returns null, so its
 * callers just return. Downloads resolve at once and report progress and completion through
 * downloadProgressEvent and downloadFinishEvent sent to the calling project.
 */
package com.obdetro.react.modules.file;

import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.obdetro.react.common.exception.ErrorType;
import com.obdetro.react.utils.EventUtils;
import com.evsafen.sdk.network.DownloadTool;
import com.evsafen.sdk.utils.DiskUtil;
import com.evsafen.sdk.utils.FileUtil;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.MD5Util;

import java.io.File;
import java.io.IOException;

/**
 * 文件处理类
 */

public class FileModule extends ReactContextBaseJavaModule {

    private static final String TAG = "FileModule";

    public FileModule(ReactApplicationContext reactApplicationContext) {
        super(reactApplicationContext);
    }

    @Override
    public String getName() {
        // Name under which JavaScript finds this module among the native modules.
        return "RNXFileModule";
    }

    /**
     * Starts a download into the location's directory and resolves as soon as the request is
     * handed to DownloadTool, not when the file arrives. JavaScript must listen for
     * downloadFinishEvent, whose status is 1 on success or the tool's result code on failure.
     */
    @ReactMethod
    public void startDownload(String url, final String fileName, String locationTag, boolean isCover, final Promise promise) {
        if (TextUtils.isEmpty(url)) {
            promise.reject("url cannot be null!!");
            Log.e(TAG, "url cannot be null!!");
            return;
        }
        if (TextUtils.isEmpty(fileName)) {
            promise.reject("fileName cannot be null!!!");
            Log.e(TAG, "url cannot be null!!");
            return;
        }
        // fileName may carry subfolders: for "maps/v2/city.bin", child becomes "maps/v2" and
        // childName "city.bin", giving baseDir/maps/v2/city.bin; without a slash child stays empty
        // and the file lands directly in baseDir.
        String child = "";
        String childName = fileName;
        if (fileName.contains("/")) {
            child = fileName.substring(0, fileName.lastIndexOf("/"));
            childName = fileName.substring(fileName.lastIndexOf("/") + 1);
        }
        String baseDir = FileUtil.getDirectory(getReactApplicationContext(), locationTag);
        String dicPath = new File(baseDir, child).getPath();
        Log.d(TAG, "directory: " + dicPath);
        Log.d(TAG, "childName: " + childName);
        File outFile = new File(dicPath + "/" + childName);
        // Rejects names such as "../x" whose canonical path leaves baseDir, before any download is
        // requested.
        if (!isInsideDirectory(new File(baseDir, ""), outFile)) {
            promise.reject("fileName is invalid!");
            Log.e(TAG, "fileName is invalid!");
            return;
        }
        // The last argument resumes a partial download: only a call that does not ask to
        // overwrite (isCover) resumes, an overwrite downloads the file afresh.
        DownloadTool.getInstance().download(url, outFile, new DownloadTool.OnDownloadListener() {
            @Override
            public void onSuccess(File outputFile) {
                EventUtils.sendEventByProjectId(getReactApplicationContext(),
                        getReactApplicationContext().getProjectId(), "downloadFinishEvent",
                        getDownloadResultMap(fileName, 1, "download success"), false);
                Log.d(TAG, "download success and move file success: " + outputFile.getAbsolutePath());
            }

            @Override
            public void onDownloading(long downloadLength, long totalSize) {
                // Sent on every progress callback, tagged with the same fileName JavaScript passed
                // in so it can match events to downloads.
                WritableMap params = Arguments.createMap();
                params.putString("fileName", fileName);
                params.putInt("downloadedBytes", (int) downloadLength);
                params.putInt("totalBytes", (int) totalSize);
                EventUtils.sendEventByProjectId(getReactApplicationContext(),
                        getReactApplicationContext().getProjectId(), "downloadProgressEvent", params, false);
                Log.d(TAG, "send progress to js: downloadedBytes: " + downloadLength + "totalBytes: " + totalSize);
            }

            @Override
            public void onFailed(int resultCode, String errorMsg, Exception ex) {
                EventUtils.sendEventByProjectId(getReactApplicationContext(),
                        getReactApplicationContext().getProjectId(), "downloadFinishEvent",
                        getDownloadResultMap(fileName, resultCode, errorMsg), false);
                Log.d(TAG, "download failed: " + errorMsg);
            }
        }, !isCover);
        promise.resolve("start download success!!");
        Log.d(TAG, "start download success");
    }

    /**
     * Resolves {fileName, md5} with the hash as a string; a null from MD5Util is treated as
     * failure and rejects.
     */
    @ReactMethod
    public void getFileMd5(String filePath, String locationTag, Promise promise) {
        File file = getAvailableFile(filePath, locationTag, promise);
        if (file == null) {
            return;
        }
        String md5 = MD5Util.calculateMD5(file);
        if (md5 == null) {
            promise.reject("Get file's md5 failed!");
            Log.d(TAG, "Get file's md5 failed!");
            return;
        }
        promise.resolve(getWritableMap(filePath, "md5", md5));
        Log.d(TAG, "getMd5 success: " + md5);
    }

    /**
     * getAvailableFile has already rejected empty, escaping or missing paths, so only a failed
     * delete rejects here.
     */
    @ReactMethod
    public void deleteFile(String filePath, String locationTag, Promise promise) {
        File file = getAvailableFile(filePath, locationTag, promise);
        if (file == null) {
            return;
        }
        if (FileUtil.deleteFileSafelyWithResult(file)) {
            promise.resolve("succ");
            Log.d(TAG, "delete file success");
        } else {
            promise.reject("delete failed!");
            Log.d(TAG, "delete file failure");
        }
    }

    /**
     * The length is sent as a decimal string under fileLength, so a 2048-byte file resolves with
     * "2048".
     */
    @ReactMethod
    public void getLocalFileLength(String filePath, String locationTag, Promise promise) {
        File file = getAvailableFile(filePath, locationTag, promise);
        if (file == null) {
            return;
        }
        long fileLength = file.length();
        promise.resolve(getWritableMap(filePath, "fileLength", String.valueOf(fileLength)));
        Log.d(TAG, "getLocalFileLength success: " + fileLength);
    }

    /**
     * Resolves {fileName, data} with the file's content after the same guards as the other
     * read-style methods.
     */
    @ReactMethod
    public void readFile(String filePath, String locationTag, Promise promise) {
        File file = getAvailableFile(filePath, locationTag, promise);
        if (file == null) {
            return;
        }
        // 该接口未定义入参，默认不解密
        promise.resolve(getWritableMap(filePath, "data", FileUtil.readWithoutDecrypt(file)));
    }

    /**
     * @param filePath   路径
     * @param input      内容
     * @param locationTag 位置
     * @param isAppend   追加
     */
    @ReactMethod
    public void writeFile(String filePath, String input, String locationTag, boolean isAppend, Promise promise) {
        String dicPath = FileUtil.getDirectory(getReactApplicationContext(), locationTag);
        File file = new File(dicPath, filePath);
        // There is no existence check, so the target may be a new file; isAppend is passed through
        // to FileUtil.writeWithResult.
        if (!isInsideDirectory(new File(dicPath, ""), file)) {
            promise.reject("error");
            return;
        }
        if (FileUtil.writeWithResult(file, input, isAppend)) {
            promise.resolve("succ");
        } else {
            promise.reject("error");
        }
    }

    /**
     * A missing file is not an error: the promise resolves with exists false, and rejects only for
     * an empty or escaping path.
     */
    @ReactMethod
    public void checkFileExists(String filePath, String locationTag, Promise promise) {
        if (TextUtils.isEmpty(filePath)) {
            promise.reject("FileName can not be null!");
            Log.d(TAG, "FileName can not be null!");
            return;
        }
        String dicPath = FileUtil.getDirectory(getReactApplicationContext(), locationTag);
        File file = new File(dicPath, filePath);
        if (!isInsideDirectory(new File(dicPath, ""), file)) {
            promise.reject("FileName is invalid!");
            Log.d(TAG, "FileName is invalid!");
            return;
        }
        boolean fileExists = file.exists();
        if (!fileExists) {
            Log.d(TAG, "The file is not exists");
        }
        WritableMap map = Arguments.createMap();
        map.putString("fileName", filePath);
        map.putBoolean("exists", fileExists);
        promise.resolve(map);
        Log.d(TAG, "The file exists result is " + fileExists);
    }

    @ReactMethod
    public void checkFileList(String filePath, String locationTag, Promise promise) {
        String dicPath = FileUtil.getDirectory(getReactApplicationContext(), locationTag);
        File file = new File(dicPath, filePath);
        if (!isInsideDirectory(new File(dicPath, ""), file)) {
            promise.reject("file not exists!");
            return;
        }
        if (!file.exists()) {
            promise.reject("file not exists!");
            return;
        }
        // File.list returns null when the path is not a directory or cannot be read, so a plain
        // file yields an empty fileList instead of a rejection.
        String[] list = file.list();
        if (list == null || list.length == 0) {
            list = new String[0];
        }
        WritableNativeArray valArray = Arguments.fromJavaArgs(list);
        WritableMap map = Arguments.createMap();
        map.putArray("fileList", valArray);
        promise.resolve(map);
        Log.d(TAG, "checkFileList success");
    }

    /**
     * Any storageType other than "data", null included, reports external storage. The long byte
     * count is resolved as a double because numbers reach JavaScript as doubles.
     */
    @ReactMethod
    public void getAvailableMemorySize(String storageType, Promise promise) {
        try {
            boolean isData = "data".equals(storageType);
            long size = isData ?
                    DiskUtil.getAvailableInternalSizeByLong() : DiskUtil.getAvailableExternalSizeByLong();
            double result = size * 1.0;
            promise.resolve(result);
        } catch (Exception e) {
            // Any exception from DiskUtil rejects with that exception.
            promise.reject(e);
        }
    }

    /**
     * Same storage selection and double conversion as getAvailableMemorySize, but for total rather
     * than free bytes.
     */
    @ReactMethod
    public void getTotalMemorySize(String storageType, Promise promise) {
        try {
            boolean isData = "data".equals(storageType);
            long size = isData ?
                    DiskUtil.getTotalInternalSizeByLong() : DiskUtil.getTotalExternalSizeByLong();
            double result = size * 1.0;
            promise.resolve(result);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * Uses filePath as given, with no location tag or directory check, and resolves the length in
     * bytes as a double.
     */
    @ReactMethod
    public void getFileLengthWithAbsolutePath(String filePath, final Promise promise) {
        File file = new File(filePath);
        if (!file.exists()) {
            promise.reject(ErrorType.PARAM_INVALID.getCode(), "文件不存在");
            return;
        }
        double length = file.length() * 1.0;
        promise.resolve(length);
    }

    @ReactMethod
    public void getFileAbsolutePath(String filePath, String locationTag, final Promise promise) {
        String dicPath = FileUtil.getDirectory(getReactApplicationContext(), locationTag);
        File file = new File(dicPath, filePath);
        // An escaping path and a missing file both give the same rejection message.
        if (!isInsideDirectory(new File(dicPath, ""), file) || !file.exists()) {
            promise.reject("file not exists!");
            return;
        }
        String absolutePath = file.getAbsolutePath();
        promise.resolve(absolutePath);
    }

    /**
     * 删除指定路径的文件
     *
     * @param filePath 全路径地址
     */
    @ReactMethod
    public void deleteFileWithAbsolutePath(String filePath, final Promise promise) {
        File file;
        // Null is checked first because new File(null) throws.
        if (filePath == null) {
            promise.reject(ErrorType.PARAM_INVALID.getCode(), "filePath：null");
            return;
        } else {
            try {
                file = new File(filePath);
            } catch (Exception e) {
                promise.reject(ErrorType.PARAM_INVALID.getCode(), "文件名：" + filePath);
                return;
            }
        }
        if (!file.exists()) {
            promise.reject(ErrorType.PARAM_INVALID.getCode(), "文件不存在");
            return;
        }
        // Resolves with the boolean from delete, so a file that exists but cannot be removed
        // resolves false rather than rejecting.
        promise.resolve(file.delete());
    }

    /**
     * Shared guard for the read-style methods: it checks emptiness, containment and existence in
     * that order. At the first failure it rejects the promise with a matching message and returns
     * null. A non-null result means the promise is still unsettled and the caller must settle it.
     */
    private File getAvailableFile(String filePath, String locationTag, Promise promise) {
        if (TextUtils.isEmpty(filePath)) {
            promise.reject("FileName can not be null!");
            Log.d(TAG, "FileName can not be null!");
            return null;
        }
        String dicPath = FileUtil.getDirectory(getReactApplicationContext(), locationTag);
        final File file = new File(dicPath, filePath);
        if (!isInsideDirectory(new File(dicPath, ""), file)) {
            promise.reject("FileName is invalid!");
            Log.d(TAG, "FileName is invalid!");
            return null;
        }
        if (!file.exists()) {
            promise.reject("The file is not exists");
            Log.d(TAG, "The file is not exists");
            return null;
        }
        return file;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The separator is appended
     * before the prefix test, so with base /files, /files2/a is refused while /files/a and /files
     * itself pass. An IOException counts as outside, so callers reject.
     */
    private static boolean isInsideDirectory(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Builds the {fileName, key: value} result used by the md5, length and read methods.
     */
    private WritableMap getWritableMap(String filePath, String key, String value) {
        WritableMap map = Arguments.createMap();
        map.putString("fileName", filePath);
        map.putString(key, value);
        return map;
    }

    /**
     * Payload of downloadFinishEvent; filePath is the fileName passed to startDownload, and code
     * is 1 on success.
     */
    private WritableMap getDownloadResultMap(String filePath, int code, String msg) {
        WritableMap map = Arguments.createMap();
        map.putString("fileName", filePath);
        map.putInt("status", code);
        map.putString("message", msg);
        return map;
    }

}
