/*
 * Adds file-descriptor details to Java crash reports. init registers a listener with
 * UncaughtExceptionManager. On each crash the listener counts the process's open descriptors and
 * compares the count with a threshold derived from the shell's ulimit. When the count is higher,
 * it stores the count and a descriptor listing in the crash map under FDNumber and FDContent.
 * Counting tries /proc/<pid>/fd directly, then a shell pipeline, then the line count of a listing;
 * listing tries lsof, then ls -l, then a time-sorted ls capped at 200 entries.
 */
package com.evsafen.sdk.errors.util;

import android.util.Log;

import com.evsafen.sdk.errors.UncaughtExceptionManager;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Description: 收集文件句柄内容+日志功能改造的
 */
public class FileDescriptorManager {
    private static final String TAG = "FileDescriptorManager";
    public static final int MAX_FD_NUM = 1024;

    private static final String FD_FILE_PATH = "/proc/%s/fd";
    /**
     * 获取文件句柄数量 ls -l /proc/10641/fd | wc -l
     */
    private static final String SHELL_FD_NUMBER = "ls -l /proc/%s/fd | wc -l";

    /**
     * 根据进程id获取文件句柄内容 ls -l /proc/11111/fd
     */
    private static final String SHELL_FD_CONTENT = "ls -l /proc/%s/fd";


    /**
     * 根据进程id获取文件句柄内容 ls -tl /proc/11111/fd | head -n 200
     */
    private static final String SHELL_FD_CONTENT_TIME = "ls -tl /proc/%s/fd | head -n %s";
    /**
     * 根据进程id获取文件句柄内容，但是没有FD操作 lsof -p 10753
     */
    private static final String SHELL_FD_LSOF = "lsof -p %s";

    /**
     * 系统当前控制台默认设置的FD上限
     */
    private static final String SHELL_ULIMIT = "ulimit -n";


    private static final FileDescriptorManager ourInstance = new FileDescriptorManager();


    /**
     * Threshold cached by the crash listener, where 0 means not yet computed; getMonitorLimit
     * never returns less than 819, so after the first crash it is not recomputed.
     */
    private int mFileDescriptorLimit;
    //监控上限
    private static final int MAX_FD_RECORD = 200;
    private static final int MAX_CONTENT = 300000;

    private FileDescriptorManager() {
    }


    public static FileDescriptorManager getInstance() {
        return ourInstance;
    }


    public void init() {
        Log.d(TAG, "init");
        //监听Java层的异常
        UncaughtExceptionManager.addExceptionListener(new UncaughtExceptionManager.OnExceptionListener() {
            @Override
            public void onUncaughtException(Thread t, Throwable e, Map<String, String> crashInfo) {
                // Without an exception or a map to write into there is nothing to report.
                if (e == null || crashInfo == null) {
                    return;
                }
                try {
                    if (mFileDescriptorLimit == 0) {
                        mFileDescriptorLimit = getMonitorLimit();
                        Log.d(TAG, "FD limit:" + mFileDescriptorLimit);
                    }
                    // getFileDescriptorLimit returns the current number of open descriptors, or a
                    // negative value if every counting method failed, which can never exceed the
                    // threshold.
                    int fdNumber = getFileDescriptorLimit();
                    Log.d(TAG, String.format("系统fd上限%s,当前fd数量%s", String.valueOf(mFileDescriptorLimit), String.valueOf(fdNumber)));
                    if (fdNumber > mFileDescriptorLimit) {
                        //这条crash属于因为太多文件句柄导致的，上传文件句柄的内容
                        crashInfo.put("FDNumber", String.valueOf(fdNumber));
                        String fdContent = getProcessFileDescriptorContent();

                        if (fdContent == null) {
                            //这里是什么也没有取到
                            return;
                        }

                        // Oversized output is cut to its tail, so the reported content stays at
                        // most MAX_CONTENT characters. For example, 400000 characters shrink to
                        // the last 300000.
                        if (fdContent.length() > MAX_CONTENT) {
                            fdContent = fdContent.substring(fdContent.length() - MAX_CONTENT);
                        }
                        Log.d(TAG, "FDContent:" + fdContent);
                        crashInfo.put("FDContent", fdContent);
                    }
                } catch (Exception e1) {
                    // Failures while gathering descriptor data are caught here, so they never
                    // escape from the listener.
                    e1.printStackTrace();
                }

            }
        });
    }


    /**
     * 通过lsof命令获取当前进程文件句柄描述
     */
    public String getProcessFileDescriptorContent() {
        // Fallback chain: lsof for this pid, then ls -l on /proc/<pid>/fd, then ls -tl limited to
        // MAX_FD_RECORD lines; null results only if all three fail.
        String cmd = String.format(SHELL_FD_LSOF, String.valueOf(android.os.Process.myPid()));

        ShellUtils.CommandResult commandResult = ShellUtils.execCommand(cmd, false, 3000, TimeUnit.MILLISECONDS);
        Log.d(TAG, commandResult.toString());
        // Only a result code of 0 counts as success; any other code moves on to the ls-based
        // listing.
        if (commandResult.result == 0) {
            Log.d(TAG, cmd + commandResult.successMsg);
            return commandResult.successMsg;
        }
        return getAppFileDescriptorContent();
    }


    /**
     * 根据进程Id 获取文件句柄内容
     */
    public String getAppFileDescriptorContent() {
        Log.d(TAG, "getAppFileDescriptorContent start");
        String cmd = String.format(SHELL_FD_CONTENT, String.valueOf(android.os.Process.myPid()));

        ShellUtils.CommandResult commandResult = ShellUtils.execCommand(cmd, false, 3000, TimeUnit.MILLISECONDS);
        Log.d(TAG, commandResult.toString());
        if (commandResult.result == 0) {
            Log.d(TAG, cmd + commandResult.successMsg);
            return commandResult.successMsg;
        }
        // Last resort keeps only the newest MAX_FD_RECORD (200) entries, sorted by time with -t
        // and cut with head -n.
        return getAppFileDescriptorContent(MAX_FD_RECORD);
    }

    /**
     * 根据进程Id 获取文件句柄内容
     */
    public String getAppFileDescriptorContent(int size) {

        String cmd = String.format(SHELL_FD_CONTENT_TIME, String.valueOf(android.os.Process.myPid()), String.valueOf(size));
        ShellUtils.CommandResult commandResult = ShellUtils.execCommand(cmd, false, 3000, TimeUnit.MILLISECONDS);
        Log.d(TAG, commandResult.toString());
        if (commandResult.result == 0) {
            Log.d(TAG, cmd + commandResult.successMsg);
            return commandResult.successMsg;
        }

        // Null tells callers that no listing was obtained, and the crash listener then stops after
        // recording FDNumber.
        return null;
    }

    /**
     * @return 获取该系统单进程打开文件句柄上限
     */
    public int getSystemFileDescriptorLimit() {
        Log.d(TAG, "getSystemFileDescriptorLimit");
        try {
            ShellUtils.CommandResult commandResult = ShellUtils.execCommand(SHELL_ULIMIT, false, 3000, TimeUnit.MILLISECONDS);
            if (commandResult.result == 0 && commandResult.successMsg != null) {
                // The output is expected to be one number plus newlines, so "32768\n" becomes
                // 32768; non-numeric text such as "unlimited" makes parseInt throw and ends in
                // Integer.MIN_VALUE.
                return Integer.parseInt(commandResult.successMsg.replace("\n", ""));
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        return Integer.MIN_VALUE;
    }

    public int getFileDescriptorLimit() {
        Log.d(TAG, "getFileDescriptorLimit");
        // Each counting method is tried only if the previous one returned a negative value, so the
        // result is negative only when all three fail.
        int number = getFileDescriptorNumberFromFile();
        if (number < 0) {
            number = getFileDescriptorNumberFromShell();
        }
        if (number < 0) {
            number = getFileDescriptorNumberFromContent();
        }

        return number;
    }

    /**
     * 通过访问/proc/85841/fd文件夹内容获取获取文件句柄数量
     */
    private int getFileDescriptorNumberFromFile() {
        Log.d(TAG, "getFileDescriptorNumberFromFile");
        // Each entry in /proc/<pid>/fd is one open descriptor, so the entry count is the
        // descriptor count; list() returns null when the directory cannot be read.
        File targetDir = new File(String.format(FD_FILE_PATH, android.os.Process.myPid()));
        if (targetDir.isDirectory()) {
            String[] files = targetDir.list();
            if (files != null) {
                return files.length;
            }
        }
        return Integer.MIN_VALUE;
    }


    /**
     * 通过shell命令获取文件句柄数量
     * ls -l /proc/10641/fd | wc -l
     */
    private int getFileDescriptorNumberFromShell() {
        Log.d(TAG, "getFileDescriptorNumberFromShell");

        try {
            ShellUtils.CommandResult commandResult = ShellUtils.execCommand(String.format(SHELL_FD_NUMBER, android.os.Process.myPid()), false, 3000, TimeUnit.MILLISECONDS);

            if (commandResult.result == 0) {
                // Newlines are stripped before parsing; a null or non-numeric output throws and
                // falls through to Integer.MIN_VALUE.
                return Integer.parseInt(commandResult.successMsg.replace("\n", ""));
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        return Integer.MIN_VALUE;
    }

    /**
     * 通过命令获取到的文件句柄描述返回统计size
     */
    private int getFileDescriptorNumberFromContent() {
        Log.d(TAG, "getFileDescriptorNumberFromContent");
        String fileDescContent = getAppFileDescriptorContent();
        if (fileDescContent != null) {
            // Counts the listing's lines minus one, treating one line as not a descriptor, so a
            // 101-line listing gives 100; when the head-limited listing is used the count is
            // capped by its 200 lines.
            return fileDescContent.split("\n").length - 1;
        }

        return Integer.MIN_VALUE;
    }

    /**
     * 根据系统限制计算应该有文件句柄的上限数
     */
    private int getMonitorLimit() {
        Log.d(TAG, "etMonitorLimit");
        int systemLimit = getSystemFileDescriptorLimit();
        // Threshold is 80% of the shell limit but never below 80% of 1024: a limit of 32768 gives
        // 26214, while a small limit or a failed read (Integer.MIN_VALUE) gives 819.
        return (int) Math.max(systemLimit * 0.8, 1024 * 0.8);
    }
}
