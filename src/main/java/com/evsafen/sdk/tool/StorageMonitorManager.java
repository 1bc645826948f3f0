/*
 * Every five minutes it checks how full the device data directory and the mounted external storage
 * are, and when either is more than 90% used it reports a warning through WmonitorUtils and logs a
 * detailed storage snapshot. The check runs on a timer thread, which a task posted to the shadow
 * handler starts. The snapshot includes StatFs totals for both volumes and the df and du output
 * from ShellUtils. It also lists the size of every file in the app's private and external data
 * directories, walking them recursively through two shared builder fields.
 */
package com.evsafen.sdk.tool;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.evsafen.sdk.uelog.WmonitorUtils;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.ShellUtils;
import com.evsafen.sdk.uelogutil.ULStringUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class StorageMonitorManager {
    private static final String TAG = "StorageMonitor";
    private final static StorageMonitorManager ourInstance = new StorageMonitorManager();

    /**
     * Compared against the used fraction 1 - available/total, and the test is strictly greater
     * than. For example, 5 free blocks out of 100 gives 0.95 used, which triggers a report.
     */
    private static final float WMONITOR_NUMBER = 0.9f;//已用空间超过90%时上报wmonitor预警消息

    private StorageMonitorManager() {
    }

    public static StorageMonitorManager getInstance() {
        return ourInstance;
    }

    public void init() {
        HandlerProvider.getShadowHandler().post(new Runnable() {
            @Override
            public void run() {
                // Each init call starts its own Timer thread, and the checks run on that thread
                // rather than on the shadow handler.
                Timer timer = new Timer("storage");
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // A TimerTask that throws would stop its Timer, so catching everything
                        // here keeps the five-minute schedule alive after a StatFs, shell or
                        // file-walk failure.
                        try {
                            // The || short-circuits, so the external volume is not checked once
                            // the data directory has triggered. Each tick therefore sends at most
                            // one report and one snapshot.
                            if (monitorExternalStorage() || monitorRootStorage()) {
                                sendMonitor();
                                collectionStorageInfo();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "error" + e.toString());
                        }
                    }
                }, 1, 5 * 60 * 1000l);//等待1毫秒后执行，然后每隔5分钟执行一次
            }
        });
    }

    /**
     * 监控内部存储(/data)是否空间不足
     */
    private boolean monitorExternalStorage() {
        // Checks Environment.getDataDirectory, the internal data partition.
        File dataDir = Environment.getDataDirectory();
        return monitorStorage(dataDir);
    }

    /**
     * 监控外部存储
     */
    private boolean monitorRootStorage() {
        // Any state other than MEDIA_MOUNTED counts as not low on space.
        String state = Environment.getExternalStorageState();
        boolean newState = Environment.MEDIA_MOUNTED.equals(state);
        if (newState) {
            return monitorStorage(Environment.getExternalStorageDirectory());
        }
        return false;
    }

    private boolean monitorStorage(File dir) {
        if (dir == null || !dir.exists()) {
            return false;
        }
        StatFs fs = new StatFs(dir.getPath());
        long blockSize = fs.getBlockSize();
        long total = fs.getBlockCount();
        long free = fs.getAvailableBlocks();
        long systemTotal = (total * blockSize) / 1024;
        long systemAvail = (free * blockSize) / 1024;
        // A volume reporting zero blocks makes the division NaN or infinite, and the comparison is
        // then false, so it never triggers.
        if ((1 - (systemAvail * 1.0f / systemTotal)) > WMONITOR_NUMBER) {
            return true;
        }
        return false;
    }

    /*
     * 以下主要是采集存储信息
     * */

    /**
     * 收集存储信息
     */
    private void collectionStorageInfo() {
        String sdcardStr = ULStringUtils.nullToEmpty(readSDCard());
        String flashStr = ULStringUtils.nullToEmpty(readSystem());
        // Runs of two or more whitespace characters, such as df column padding, collapse to a
        // single space.
        String dfInfo = ULStringUtils.nullToEmpty(getInfoByDF()).replaceAll("\\s{2,}", " ");
        // A null part becomes an empty string but keeps its line slot.
        String appInfo = sdcardStr + "\n" + flashStr + "\n" + dfInfo;
        Log.u(TAG, "storage space:" + appInfo);

        //打印/sdcard/目录下的文件大小
        getSDCardInfo();

        File cacheDir = ApplicationUtil.getApplication().getCacheDir();
        if (cacheDir != null) {
            //打印应用私有数据目录下文件
            File parentFile = cacheDir.getParentFile();
            getFileStorageAllInfo(parentFile);
        }

        // getExternalFilesDir returns null when shared storage is unavailable, and the external
        // walk is then skipped.
        File dataDir = ApplicationUtil.getApplication().getExternalFilesDir("");
        if (dataDir != null) {
            //打印应用外部存储目录下文件
            File parentFile = dataDir.getParentFile();
            getFileStorageAllInfo(parentFile);
        }
    }


    /**
     * 读取flash 存储 /data分区 可用空间情况
     */
    private String readSystem() {
        File dataDir = Environment.getDataDirectory();
        if (dataDir == null || !dataDir.exists()) {
            return null;
        }
        StatFs fs = new StatFs(dataDir.getPath());
        long blockSize = fs.getBlockSize();
        long total = fs.getBlockCount();
        long free = fs.getAvailableBlocks();
        long systemTotal = (total * blockSize) / 1024;
        long systemAvail = (free * blockSize) / 1024;
        return String.format("%s 总大小:%s KB  == 剩余大小:%s KB", "内部存储", String.valueOf(systemTotal),
                String.valueOf(systemAvail));
    }

    /**
     * 获取SD卡存储空间大小
     */
    private String readSDCard() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            long[] space = getSpace(Environment.getExternalStorageDirectory());

            if (space == null) {
                return null;
            }

            // getSpace puts free space first and total second, both in KB.
            long sdCardTotal = space[1];
            long sdCardAvail = space[0];
            return String.format("%s 总大小:%s KB  == 剩余大小:%s KB", "外部存储", String.valueOf(sdCardTotal),
                    String.valueOf(sdCardAvail));
        }
        return null;
    }


    /**
     * 通过 df 命令获取系统文件存储结构
     */
    private String getInfoByDF() {
        // Passes true so that df output is kept even when df exits with a non-zero status.
        String msg = printfResult("df", true);
        return msg;
    }

    /**
     * 获取存储可用空间
     */
    private long[] getSpace(File dir) {
        if (dir == null || !dir.exists()) {
            return null;
        }
        StatFs fs = new StatFs(dir.getPath());
        long blockSize = fs.getBlockSize();
        long total = fs.getBlockCount();
        long free = fs.getAvailableBlocks();

        long sdCardTotal = (total * blockSize) / 1024;
        long sdCardAvail = (free * blockSize) / 1024;
        return new long[]{sdCardAvail, sdCardTotal};
    }

    /**
     * 获取/sdcard/目录下所有文件大小
     */
    private void getSDCardInfo() {
        // The -a form also lists individual files. If it fails or prints nothing, the command is
        // retried without -a, and nothing is logged when both give null.
        String msgAll = printfResult("du -h -a -d 1 /sdcard/", false);
        if (msgAll == null) {
            msgAll = printfResult("du -h -d 1 /sdcard/", false);
        }
        if (msgAll != null) {
            Log.u(TAG, "du /sdcard/ " + msgAll);
        }
    }

    /**
     * @param command        命令语句
     * @param isIgnoreResult :是否忽略command 执行结果,有的命令实际上已经执行完成，但是result 不为0
     */
    private String printfResult(String command, boolean isIgnoreResult) {
        if (command == null) {
            return null;
        }
        ShellUtils.CommandResult result = ShellUtils.execCommand(command, false);
        // With isIgnoreResult set, any non-empty stdout is returned whatever the exit code.
        // Otherwise the exit code must be 0 and stdout non-empty, and every other case gives null.
        if (isIgnoreResult && !TextUtils.isEmpty(result.successMsg)) {
            return result.successMsg;
        }
        if (result.result == 0) {
            if (!TextUtils.isEmpty(result.successMsg)) {
                return result.successMsg;
            }
        }
        return null;
    }

    /**
     * These hold directory totals and plain-file sizes for a single walk. getFileStorageAllInfo
     * replaces them first, so getFileSize must only run after that.
     */
    private StringBuilder mDirectionBuilder;
    private StringBuilder mFileBuilder;

    private void getFileStorageAllInfo(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        mDirectionBuilder = new StringBuilder();
        mFileBuilder = new StringBuilder();
        getFileSize(dir);
        Log.u(TAG, "文件夹:" + mDirectionBuilder.toString() + "---------- \n非文件夹:" + mFileBuilder.toString());
    }

    private long getFileSize(File dir) {
        long size = 0;
        if (dir == null || !dir.exists()) {
            return size;
        }

        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    size += getFileSize(file);
                }
            }
            // Appended after all children, so a directory's line follows its contents. For
            // example, files of 100 and 200 bytes log first, then 300B for their directory. A
            // directory whose listFiles returns null counts as 0.
            mDirectionBuilder.append(size).append("B  ").append(dir.getAbsolutePath()).append("\n");
        } else {
            size += dir.length();
            mFileBuilder.append(size).append("B  ").append(dir.getAbsolutePath()).append("\n");
        }

        return size;
    }

    private void sendMonitor() {
        WmonitorUtils.error(TAG, "space_insufficient", "存储空间不足");
    }


}
