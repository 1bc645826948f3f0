/*
 * Keeps the BLog log directory under watch and reports its state through UELogHelper, as a
 * singleton with its own background HandlerThread. Each write only adds its text length to a
 * counter. Once more than 15K characters pile up outside an upload, a report of UELog file sizes
 * plus an excerpt of the newest track-self error file is saved 5 seconds later. upload() and
 * uploadEnd() bracket an upload: upload() clears the counter and cancels a pending report, and
 * writes in between are ignored. checkErr separately sweeps stale trackself- directories on a new
 * thread, and recordLogId checks that log ids arrive consecutively.
 */
package com.evsafen.sdk.blog;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import com.evsafen.ms.uelogserver.service.UeLogService;
import com.evsafen.sdk.uelog.UELogHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLogRecord {
    public static final String TAG = "BLogRecord";

    /**
     * Eagerly built when the class initializes, so UELogHelper.ctx.context must already be set
     * before the first getInstance call; construction also starts the monitor thread and the
     * UELogHelper timer.
     */
    private static final BLogRecord instance = new BLogRecord();

    public static BLogRecord getInstance() {
        return instance;
    }

    /**
     * Bound to the background looper; used only to delay and cancel the write-timeout report, so
     * that report runs off the caller's thread.
     */
    private final Handler handler;

    /**
     * -1 means no id has been recorded yet; the first recordLogId call replaces it and seeds
     * lastLogId.
     */
    private int firstLogId = -1;
    private int lastLogId;
    private SectionList consumeLogIdList = new SectionList();
    /**
     * Characters passed to write since the last reset; read and changed only under this object's
     * monitor.
     */
    private long logLength = 0;
    private boolean uploading = false;
    /**
     * Non-null while a report is scheduled, which keeps write from queuing a second one for the
     * same window.
     */
    private Runnable writeTimeoutRunnable;
    private UELogHelper log;

    private BLogRecord() {
        HandlerThread handlerThread = new HandlerThread("BLogRecordMonitor", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        log = UELogHelper.getInstance(UELogHelper.ctx.context);
        log.startTimer();
    }

    /**
     * Returns at once and does the work on a new thread; with both flags false nothing is scanned
     * or logged.
     */
    public void checkErr(boolean upload, boolean delete) {
        if (!upload && !delete) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    File root = new File(BLog.getBLogDir());
                    File[] files = root.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File file, String name) {
                            // Matches every trackself- entry except the one whose name ends the
                            // current track-self directory path, so the directory still in use is
                            // left alone.
                            return name.startsWith("trackself-") && !BLog.getTrackSelfDir().endsWith(name);
                        }
                    });
                    if (files != null) {
                        for (File file : files) {
                            // Only directories are handled, and only their direct children; a
                            // plain file with the prefix is skipped.
                            if (file.isDirectory()) {
                                File[] fs = file.listFiles();
                                if (fs != null) {
                                    for (File f : fs) {
                                        if (upload) {
                                            sendErr(f);
                                        }
                                        if (delete) {
                                            f.delete();
                                        }
                                    }
                                }
                                // File.delete removes a directory only when it is empty, so a
                                // child that failed to delete or a nested subdirectory leaves it
                                // in place.
                                if (delete) {
                                    file.delete();
                                }
                            }
                        }
                    }
                    // The summary, without an error excerpt, is saved even when no trackself-
                    // directory was found.
                    JSONObject jsonObject = getBLogInfo(false);
                    log.saveLog(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                    log.saveLog(TAG + "-checkErr", e.getMessage());
                }
            }
        }).start();

    }

    /**
     * Builds one record per file, so the array holds at most one element; "no error" is logged
     * only when reading the file threw.
     */
    private void sendErr(File f) {
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject tempJsonObject = new JSONObject();
            BufferedSource source = Okio.buffer(Okio.source(f));
            tempJsonObject.put("file", f.getAbsolutePath());
            try {
                // Caps the excerpt at 153600 bytes: a 200000-byte file yields its first 153600
                // bytes, while errLength still carries the full 200000 so the cut shows.
                tempJsonObject.put("err", readUTF8(source, 150 * 1024, f.length()));
            } finally {
                source.close();
            }
            tempJsonObject.put("errLength", f.length());
            jsonArray.put(tempJsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            log.saveLog(TAG + "-checkErr", e.getMessage());
        }
        if (jsonArray.length() == 0) {
            log.saveLog(TAG + "-checkErr", "no error");
        } else {
            JSONObject tempJsonObject = new JSONObject();
            try {
                tempJsonObject.put("native_key", TAG + "-checkErr");
                tempJsonObject.put("native_value", jsonArray);
                log.saveLog(tempJsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Example: with lastLogId 5, id 6 passes silently, 7 is reported as a gap, 5 as a repeat and 3
     * as going backwards. lastLogId is updated in every case, so the next check is made against
     * the newest id. Not synchronized, unlike write and upload.
     */
    public void recordLogId(int logId) {
        if (firstLogId == -1) {
            firstLogId = logId;
            lastLogId = logId;
            return;
        }
        if (logId - lastLogId != 1) {
            if (logId < lastLogId) {
                logByJSImpl(TAG, "log id错误,当前logId:" + logId + ",lastLogId:" + lastLogId);
                Log.e(TAG, "log id错误,当前logId:" + logId + ",lastLogId:" + lastLogId);
            } else if (logId == lastLogId) {
                logByJSImpl(TAG, "log id重复,当前logId:" + logId + ",lastLogId:" + lastLogId);
                Log.e(TAG, "log id重复,当前logId:" + logId + ",lastLogId:" + lastLogId);
            } else {
                logByJSImpl(TAG, "log id丢失,当前logId:" + logId + ",lastLogId:" + lastLogId);
                Log.e(TAG, "log id丢失,当前logId:" + logId + ",lastLogId:" + lastLogId);
            }
        }
        lastLogId = logId;
    }

    /**
     * Only the length is counted; the text itself is not stored. Calls made between upload() and
     * uploadEnd() are dropped.
     */
    public synchronized void write(final String log) {
        if (uploading) {
            return;
        }
        logLength += log.length();
        // The threshold is 15360 characters: three writes of 6000 reach 18000 on the third and
        // schedule the report, and later writes keep adding until it runs.
        if (logLength > 15 * 1024 && writeTimeoutRunnable == null) { //判断记录超过15K还没有上传
            writeTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    // The counter is reset under the lock before the file I/O, so writes made
                    // while the report is being built start a new window.
                    synchronized (BLogRecord.this) {
                        logLength = 0;
                        writeTimeoutRunnable = null;
                    }
                    try {
                        JSONObject jsonObject = getBLogInfo(true);
                        logByJSImpl(jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                        logByJSImpl(TAG + "-write", e.getMessage());
                    }
                }
            };
            // A call to upload() within these 5000 ms cancels the report.
            handler.postDelayed(writeTimeoutRunnable, 5000);
        }
    }

    /**
     * Result shape: native_key plus native_value holding UEFile (name to length), UEFileCount and
     * UEFileLength, and, when the flag is set, errFileCount, errFileLength and errStr. A missing
     * directory gives zero counts.
     */
    private JSONObject getBLogInfo(boolean needErrInfoFlag) throws IOException, JSONException {
        File root = new File(BLog.getBLogDir());
        File[] files = root.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                return name.startsWith("UELog");
            }
        });
        if (files == null) {
            files = new File[0];
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("native_key", TAG + "-blogInfo");
        JSONObject jsonValue = new JSONObject();

        JSONObject fileJsonObject = new JSONObject();
        long UEFileLength = 0;
        for (File f : files) {
            long length = f.length();
            UEFileLength += length;
            fileJsonObject.put(f.getName(), length);
        }
        jsonValue.put("UEFile", fileJsonObject);

        if (needErrInfoFlag) {

            int errFileLength = 0;
            File errRoot = new File(BLog.getTrackSelfDir());
            File[] errLists = errRoot.listFiles();
            int errFileCount = 0;
            String errStr = null;
            if (errLists != null) {
                errFileCount = errLists.length;
                if (errLists.length >= 1) {
                    // Takes the last entry of the listing; File.listFiles promises no order, so
                    // which file this is depends on the file system.
                    File errFile = errLists[errLists.length - 1];
                    BufferedSource buffer = Okio.buffer(Okio.source(errFile));
                    try {
                        // At most 5120 bytes of that file are read.
                        errStr = readUTF8(buffer, 1024 * 5, errFile.length());
                    } finally {
                        buffer.close();
                    }
                }

                for (File errList : errLists) {
                    errFileLength += errList.length();
                }
            }
            jsonValue.put("errFileCount", errFileCount);
            jsonValue.put("errFileLength", errFileLength);
            // org.json drops the key when the value is null, so errStr is absent when no error
            // file exists.
            jsonValue.put("errStr", errStr);
        }

        jsonValue.put("UEFileCount", files.length);
        jsonValue.put("UEFileLength", UEFileLength);

        jsonObject.put("native_value", jsonValue);
        return jsonObject;
    }

    private void logByJSImpl(String tag, String msg) {
        log.saveLog(tag, msg);
    }

    private void logByJSImpl(JSONObject jsonObject) {
        log.saveLog(jsonObject);
    }

    /**
     * If length is at most max, the whole source is read; otherwise exactly max bytes are read,
     * which Okio fails with an EOFException if the file shrank below that.
     */
    private String readUTF8(BufferedSource bufferedSource, int max, double length) throws IOException {
        if (length <= max) {
            return bufferedSource.readUtf8();
        } else {
            return bufferedSource.readUtf8(max);
        }
    }

    /**
     * Ignores writes until uploadEnd, zeroes the counter and cancels any pending report, so
     * content written before the upload does not trigger a report afterwards.
     */
    public synchronized void upload() {
        uploading = true;
        logLength = 0;
        if (writeTimeoutRunnable != null) {
            handler.removeCallbacks(writeTimeoutRunnable);
            writeTimeoutRunnable = null;
        }
    }

    /**
     * Counting resumes from zero, since upload() already cleared logLength.
     */
    public synchronized void uploadEnd() {
        uploading = false;
    }

    public void consumeLogId(String fileName) {
        int[] logIds = UeLogService.getLogIds(fileName);
        if (logIds == null) {
            return;
        }
        if (logIds.length == 0) {

        }

    }


    /**
     * An inclusive id range from start to end; stabilization is cleared once connect has extended
     * the range.
     */
    static class Section {
        boolean stabilization = true;
        int start;
        int end;

        Section(int start, int end) {
            this.start = start;
            this.end = end;
        }

        /**
         * Merges only exactly adjacent ranges: with this as [3,5], other [6,9] gives [3,9] and
         * other [1,2] gives [1,5]; an overlapping [4,7] returns false and leaves this unchanged.
         */
        boolean connect(Section other) {
            if (other.start - this.end == 1) {
                this.end = other.end;
                this.stabilization = false;
                return true;
            } else if (this.start - other.end == 1) {
                this.start = other.start;
                stabilization = false;
                return true;
            }
            return false;
        }

    }

    /**
     * list holds the id runs; unstableList collects the sections that connect has extended.
     */
    static class SectionList {
        private final List<Section> list = new ArrayList<>();
        private List<Section> unstableList;

        SectionList() {
            unstableList = new ArrayList<>();
        }

        /**
         * Sorts the caller's array in place and then overwrites its entries with -1, so the array
         * cannot be reused after this call.
         */
        SectionList(int[] logIds) {
            Arrays.sort(logIds);
            initBySortArray(logIds);
        }

        /**
         * Builds runs of consecutive ids. Processed entries are overwritten with -1 so that a
         * recursive pass, run when duplicates exist, sees only the skipped duplicates. An empty
         * array throws on logIds[0]. The final run is added after the loop.
         */
        private void initBySortArray(int[] logIds) {
            if (logIds.length == 1) {
                list.add(new Section(logIds[0], logIds[0]));
                return;
            }
            // Marker written over every id already placed in a run.
            int sameFlag = -1;
            int first = 0;
            // Skips entries consumed by an earlier pass, but stops at the last index even when
            // that entry is consumed.
            while (first < logIds.length - 1 && logIds[first] == sameFlag) {
                first++;
            }
            int startId = logIds[first];
            int endId = logIds[first];
            logIds[first] = sameFlag;
            boolean dupFlag = false;      //如果有重复
            // Example: sorted [1,1,2,4] gives runs [1,2] and [4,4] while the second 1 is left
            // unmarked; the recursive pass then sees [-1,1,-1,-1] and adds [1,1]. Because the
            // array is sorted, comparing with endId alone is enough to catch each repeat.
            for (int i = first + 1; i < logIds.length; i++) {
                int logId = logIds[i];
                if (logId != sameFlag && logId == endId) {  //重复元素
                    dupFlag = true;
                    continue;
                } else if (logId == sameFlag) {  //删除
                    continue;
                }
                logIds[i] = sameFlag;
                int dvalue = logId - endId;
                if (dvalue != 1) {      //非连续，断开
                    list.add(new Section(startId, endId));
                    startId = logId;
                }
                endId = logId;
            }
            list.add(new Section(startId, endId));
            if (dupFlag) {
                initBySortArray(logIds);
            }
        }

        /**
         * Each own section is extended by the first section of other that sits next to it and is
         * then added to unstableList; other's sections are not removed, so repeated calls can add
         * the same section again.
         */
        void connect(SectionList other) {
            for (Section section : list) {
                for (Section s : other.list) {
                    if (section.connect(s)) {
                        unstableList.add(section);
                        break;
                    }
                }
            }
        }


    }


}
