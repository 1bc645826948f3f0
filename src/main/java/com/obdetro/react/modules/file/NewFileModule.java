/*
 * Exposes file-system operations to React Native JavaScript as promise-based bridge methods, each
 * building a java.io.File or Okio stream from a path string and resolving with the result. Most
 * methods run synchronously on the thread that invokes them. The two copy methods start their own
 * thread, stream a content Uri into a local file and, for video, pass the copy to VideoCompress,
 * whose listener settles the promise and sends progress events. getConstants publishes per-project
 * cache and files directories, made by appending the project id to the app's directories, and
 * queues their creation on a handler.
 */
package com.obdetro.react.modules.file;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.facebook.common.util.UriUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.rn30.react.common.MapBuilder;
import com.obdetro.adapter.ArgumentsExt;
import com.obdetro.react.common.exception.ErrorType;
import com.obdetro.react.modules.file.videocompressor.VideoCompress;
import com.obdetro.react.utils.EventUtils;
import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.utils.FileUtil;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.MD5Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.annotation.Nullable;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Holds no state of its own; every call works only from its arguments and the application context.
 */
public class NewFileModule extends ReactContextBaseJavaModule {

    private static final String TAG = "NewFileModule";

    public NewFileModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name; the getName(String, Promise) overload
        // below is a separate bridge method.
        return "RNXNewFileManager";
    }

    @ReactMethod
    public void getName(String path, Promise promise) {
        File file = new File(path);
        // Only the last path segment is returned and the disk is never touched, so "/a/b.txt"
        // resolves "b.txt" even when no such file exists.
        promise.resolve(file.getName());
    }

    @ReactMethod
    public void getParent(String path, Promise promise) {
        File f = new File(path);
        String parentPath = f.getParent();
        // File.getParent is null for a path with no separator, such as "a.txt", so JavaScript
        // receives "" instead of null.
        if (parentPath == null) {
            parentPath = "";
        }
        promise.resolve(parentPath);
    }

    @ReactMethod
    public void isDirectory(String path, Promise promise) {
        File f = new File(path);
        promise.resolve(f.isDirectory());
    }

    @ReactMethod
    public void isFile(String path, Promise promise) {
        File f = new File(path);
        promise.resolve(f.isFile());
    }

    @ReactMethod
    public void length(String path, Promise promise) {
        File f = new File(path);
        // A missing file reports 0. A double holds every integer up to 2^53 exactly, so real file
        // sizes arrive without rounding.
        promise.resolve((double) f.length());
    }

    @ReactMethod
    public void delete(String path, Promise promise) {
        File f = new File(path);
        // File.delete removes only files and empty directories; a directory with children, or a
        // missing path, resolves false without rejecting.
        promise.resolve(f.delete());
    }

    @ReactMethod
    public void list(String path, Promise promise) {
        File f = new File(path);

        // list returns null when the path is not a directory or cannot be read, so those cases
        // resolve an empty array, just like an empty directory.
        String[] children = f.list();
        WritableArray result = Arguments.createArray();

        if (children != null) {
            for (String name : children) {
                result.pushString(name);
            }
        }

        promise.resolve(result);
    }

    @ReactMethod
    public void mkdirs(String path, Promise promise) {
        File f = new File(path);
        // Resolves false if the directory already exists, as well as when creation fails.
        promise.resolve(f.mkdirs());
    }

    @ReactMethod
    public void renameTo(String path, String newPath, Promise promise) {
        File f = new File(path);
        // The boolean from File.renameTo is passed through as is; a failed rename resolves false
        // and never rejects.
        promise.resolve(f.renameTo(new File(newPath)));
    }

    @ReactMethod
    public void readUtf8(String path, Promise promise) {
        BufferedSource bs = null;
        try {
            // The whole file is decoded into one string in memory, so file size is limited by
            // available heap.
            bs = Okio.buffer(Okio.source(new File(path)));
            promise.resolve(bs.readUtf8());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            promise.reject(e);
        } catch (IOException e) {
            e.printStackTrace();
            promise.reject(e);
        } finally {
            FileUtil.closeQuietly(bs);
        }
    }

    @ReactMethod
    public void writeUtf8(String path, String str, boolean append, Promise promise) {
        BufferedSink bs = null;
        try {
            // Without append, Okio.sink truncates an existing file first; appendingSink adds after
            // its current end. Both create the file if it is missing.
            if (!append)
                bs = Okio.buffer(Okio.sink(new File(path)));
            else
                bs = Okio.buffer(Okio.appendingSink(new File(path)));

            bs.writeUtf8(str);
            // Closing here flushes the buffer, so a failed write rejects the promise instead of
            // being lost. The finally close handles the paths where an exception skipped this
            // line.
            bs.close();
            promise.resolve(null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            promise.reject(e);
        } catch (IOException e) {
            e.printStackTrace();
            promise.reject(e);
        } finally {
            FileUtil.closeQuietly(bs);
        }
    }

    @ReactMethod
    public void lastModified(String path, Promise promise) {
        File f = new File(path);
        // The bridge carries no long, so milliseconds and byte counts are sent as doubles.
        promise.resolve((double) f.lastModified());
    }

    @ReactMethod
    public void canRead(String path, Promise promise) {
        File f = new File(path);
        promise.resolve(f.canRead());
    }

    @ReactMethod
    public void canWrite(String path, Promise promise) {
        File f = new File(path);
        promise.resolve(f.canWrite());
    }

    @ReactMethod
    public void canExecute(String path, Promise promise) {
        File f = new File(path);
        promise.resolve(f.canExecute());
    }

    @ReactMethod
    public void getTotalSpace(String path, Promise promise) {
        File f = new File(path);
        promise.resolve((double) f.getTotalSpace());
    }

    @ReactMethod
    public void getFreeSpace(String path, Promise promise) {
        File f = new File(path);
        promise.resolve((double) f.getFreeSpace());
    }

    @ReactMethod
    public void exist(String path, Promise promise) {
        File f = new File(path);
        promise.resolve(f.exists());
    }

    @ReactMethod
    public void createNewFile(String path, Promise promise) {
        File f = new File(path);

        try {
            // Resolves false when the file already exists; a missing parent directory throws and
            // rejects.
            promise.resolve(f.createNewFile());
        } catch (IOException e) {
            promise.reject(e);
        }
    }

    /**
     *  将sourceUrl的内容，拷贝到指定的文件路径下
     *
     * @param targetFilePath 写入的文件地址，全路径，例如：/data/data/包名/path
     * @param sourceUrl 数据源的路径
     */
    @ReactMethod
    public void copyToTargetFilePath(String targetFilePath, String sourceUrl, Promise promise) {
        // Empty or null arguments reject at once with code "10001" before any thread is started.
        if (TextUtils.isEmpty(targetFilePath) || TextUtils.isEmpty(sourceUrl)) {
            promise.reject("10001", "参数异常");
            return;
        }
        // The copy runs on a new thread so that a large or slow source does not block the bridge
        // thread; the promise is settled from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream inputStream = null;
                FileOutputStream fos = null;
                try {
                    final Uri uri = UriUtil.parseUriOrNull(sourceUrl);
                    final ContentResolver cr = getReactApplicationContext().getContentResolver();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        try {
                            // Keeps read and write access to the Uri past this session. It throws
                            // when the Uri was not granted persistably; that is only printed and
                            // the copy goes on.
                            cr.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    File targetFile = new File(targetFilePath);
                    if (!targetFile.exists()) {
                        targetFile.createNewFile();
                    }
                    inputStream = cr.openInputStream(uri);
                    byte[] bytes = new byte[1024];
                    // FileOutputStream truncates the target, so an existing file is fully
                    // replaced; the createNewFile call above does not decide the result.
                    fos = new FileOutputStream(targetFilePath);
                    int size = -1;
                    while ((size = inputStream.read(bytes)) != -1) {
                        fos.write(bytes, 0, size);
                    }
                    promise.resolve("succ");
                } catch (Exception e) {
                    // Any failure, including a Uri that cannot be opened, rejects with the stack
                    // text from ErrorStackUtil; a partly written target file is left in place.
                    promise.reject(ErrorStackUtil.getCrashStack(e));
                } finally {
                    FileUtil.closeQuietly(inputStream, fos);
                }
            }
        }).start();
    }

    /**
     * @param targetFilePath 写入的文件地址，全路径，例如：/data/data/包名/path
     * @param sourceUrl content开头的uri路径
     * @param quality 压缩等级 "origin" "high" "medium" "low"
     */
    @ReactMethod
    public void copyVideoAndCompress(String targetFilePath, String sourceUrl, String quality, Promise promise) {
        Log.u(TAG, String.format("copyVideoAndCompress targetFile:%s sourceUrl:%s quality:%s", targetFilePath, sourceUrl, quality));
        if (TextUtils.isEmpty(targetFilePath) || TextUtils.isEmpty(sourceUrl)) {
            promise.reject("10001", "参数异常");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream inputStream = null;
                FileOutputStream fos = null;
                // For "origin" the raw copy is the final file. Any other quality copies to
                // targetFilePath + ".temp", which the compressor then reads to write
                // targetFilePath; with "/x/v.mp4" the copy goes to "/x/v.mp4.temp".
                String tempPath = targetFilePath;
                if (!"origin".equals(quality)) {
                    tempPath += ".temp";
                }
                try {
                    final Uri uri = UriUtil.parseUriOrNull(sourceUrl);
                    final ContentResolver cr = getReactApplicationContext().getContentResolver();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        try {
                            cr.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        } catch (Exception e) {
                            Log.e("CopyAndCompressVideo", "takePersistableUriPermission", e);
                        }
                    }
                    // targetFile is the temporary copy, not the final output, so the deletes in
                    // onSuccess and onFail clean up the intermediate file and keep the compressed
                    // result.
                    final File targetFile = new File(tempPath);
                    VideoCompress.CompressListener listener = new VideoCompress.CompressListener() {
                        @Override
                        public void onStart() {

                        }
                        // Starts at -1 so the first progress call passes the throttle: elapsed
                        // realtime counts from boot and is far past 1000 ms by then.
                        private long preEventTime = -1;
                        @Override
                        public void onSuccess() {
                            promise.resolve("succ");
                            targetFile.delete();
                        }

                        @Override
                        public void onFail() {
                            promise.reject("-1001", "onFail");
                            targetFile.delete();
                        }

                        @Override
                        public void onProgress(float percent) {
                            long curEventTime = SystemClock.elapsedRealtime();
                            // Progress events are dropped unless a full second has passed since
                            // the last one sent. With events at 0 ms and 400 ms, the second is
                            // dropped; one at 1000 ms is sent.
                            if (curEventTime - preEventTime < 1000) { //1秒内最多回调一次
                                return;
                            }
                            preEventTime = curEventTime;
                            // The event is sent to the current project's listeners and carries
                            // targetFilePath, so JavaScript can match progress to a particular
                            // copy when several run at once.
                            EventUtils.sendEventByProjectId(getReactApplicationContext(), getReactApplicationContext().getProjectId(), "onCopyAndCompressVideoProgress",
                                    ArgumentsExt.fromMap(MapBuilder.of("progress", percent * 1.0,
                                            "targetFilePath", targetFilePath)));
                        }
                    };
                    // Sends an initial 0% event before copying starts; the second onProgress(0)
                    // after the copy is shown only if the copy took at least a second.
                    listener.onProgress(0);

                    if (!targetFile.exists()) {
                        targetFile.createNewFile();
                    }
                    inputStream = cr.openInputStream(uri);
                    byte[] bytes = new byte[1024];
                    fos = new FileOutputStream(tempPath);
                    int size = -1;
                    while ((size = inputStream.read(bytes)) != -1) {
                        fos.write(bytes, 0, size);
                    }
                    // The streams are closed before compression so the copy is fully flushed when
                    // the compressor opens tempPath; the finally close then has nothing left to
                    // release.
                    FileUtil.closeQuietly(inputStream, fos);
                    listener.onProgress(0);

                    int compressResult = -1;
                    // Maps the quality string to a branch: origin 0, high 1, medium 2, low 3, and
                    // -1 for anything else. A null quality throws here and is rejected through the
                    // catch.
                    switch (quality) {
                        case "medium":
                            compressResult = 2;
                            break;
                        case "origin":
                            compressResult = 0;
                            break;
                        case "low":
                            compressResult = 3;
                            break;
                        case "high":
                            compressResult = 1;
                            break;
                        default:
                            break;
                    }
                    switch (compressResult) {
                        case 0:
                            // No compression and no delete for origin, because tempPath is
                            // targetFilePath itself.
                            promise.resolve("succ");
                            break;
                        case 1:
                            // The compress calls only start the work; the listener's onSuccess or
                            // onFail settles the promise, and progress arrives through onProgress.
                            VideoCompress.compressVideoHigh(tempPath, targetFilePath, listener);
                            break;
                        case 2:
                            VideoCompress.compressVideoMedium(tempPath, targetFilePath, listener);
                            break;
                        case 3:
                            VideoCompress.compressVideoLow(tempPath, targetFilePath, listener);
                            break;
                        default:
                            // An unknown quality fails like a failed compression, which also
                            // removes the copy.
                            listener.onFail();
                            break;
                    }
                } catch (Exception e) {
                    promise.reject(ErrorStackUtil.getCrashStack(e));
                    Log.u(TAG, "copyVideoAndCompressError", e);
                } finally {
                    FileUtil.closeQuietly(inputStream, fos);
                }
            }
        }).start();
    }

    @ReactMethod
    public void getFileMd5WithAbsolutePath(String filePath, Promise promise) {
        File file = new File(filePath);
        // A missing file rejects with the PARAM_INVALID code before any hashing.
        if (!file.exists()) {
            promise.reject(ErrorType.PARAM_INVALID.getCode(), "文件不存在");
            return;
        }

        // Reads the whole file on the calling thread, so large files hold up other calls to this
        // module until the hash is ready.
        String md5 = MD5Util.calculateMD5(file);

        if (md5 == null){
            // Rejected with a message only and no code, unlike the missing-file case above.
            promise.reject("Get file's md5 failed!");
            Log.d(TAG, "Get file's md5 failed!");
            return;
        }
        promise.resolve(md5);
        Log.d(TAG, "getMd5 success: " + md5);
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        ReactApplicationContext context = getReactApplicationContext();
        String projectId = context.getProjectId();
        // External storage directories can be null when that storage is unavailable; those entries
        // are then published as "".
        File externalCacheDir = context.getExternalCacheDir();
        File externalFilesDir = context.getExternalFilesDir(null);
        String externalCacheDirPath;
        String externalFilesDirPath;
        if (externalCacheDir == null) {
            externalCacheDirPath = "";
        } else {
            externalCacheDirPath = externalCacheDir.getAbsolutePath() + File.separator + projectId;
        }
        if (externalFilesDir == null) {
            externalFilesDirPath = "";
        } else {
            externalFilesDirPath = externalFilesDir.getAbsolutePath() + File.separator + projectId;
        }
        // Calls the private varargs mkdirs, not the bridge method. Creation is only queued, so the
        // directories may not exist yet when JavaScript first reads these constants.
        mkdirs(context.getCacheDir().getAbsolutePath() + File.separator + projectId,
                context.getFilesDir().getAbsolutePath() + File.separator + projectId,
                externalCacheDirPath,
                externalFilesDirPath);
        // Every directory is scoped by appending the project id, so with cache dir "/c" and
        // project "p1" JavaScript receives "/c/p1".
        return MapBuilder.<String, Object>of("cacheDir", context.getCacheDir().getAbsolutePath() + File.separator + projectId,
                "filesDir", context.getFilesDir().getAbsolutePath() + File.separator + projectId,
                "externalCacheDir", externalCacheDirPath,
                "externalFilesDir", externalFilesDirPath,
                "separator", File.separator);
    }

    /**
     * Takes any number of paths and creates them later on the shadow handler, not on the caller's
     * thread.
     */
    private void mkdirs(final String ...path) {
        if (path.length == 0) {
            return;
        }
        // The Runnable captures the path array itself, so the same values are still read when it
        // runs later.
        HandlerProvider.getShadowHandler().post(new Runnable() {
            @Override
            public void run() {
                for (String p : path) {
                    // An empty entry ends the whole loop, not just that entry, so paths after it
                    // are not created in this pass. With an empty external cache path, the
                    // external files directory is skipped too.
                    if (TextUtils.isEmpty(p)) {
                        return;
                    }
                    File f = new File(p);
                    // The result is ignored, so an existing directory or a failed creation are
                    // treated the same.
                    f.mkdirs();
                }
            }
        });
    }


}
