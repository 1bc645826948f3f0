/*
 * Persists cut-and-roll bookkeeping as text pairs in the SQLite table globalkv, fronted by an
 * in-memory map that getString checks first and that save and del update. A single instance, built
 * by createDBManager, loads every row into the map on construction. Directory and file state lives
 * under keys formed by appending suffixes such as _files, _curSize, _limit or _canSend to a
 * directory or file name. Numbers, flags and sets are all stored as text. CRDataManager's file
 * event handlers wrap their multi-step updates in mSPLock, while dbLock here guards the map
 * together with the row writes.
 */
package com.evsafen.sdk.cutandroll;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.evsafen.sdk.db.Database;
import com.evsafen.sdk.tool.LogDog;
import com.evsafen.sdk.uelogutil.ULErrorStackUtil;
import com.evsafen.sdk.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CRDBManager {
    private static final String TAG = CRDBManager.class.getName();

    /**
     * Key holding the base directory's name; size changes to any directory are also applied to
     * this directory, and its limit caps every other directory's limit.
     */
    static final String KEY_BASE_CR_DIR = "baseDir";
    /**
     * Key whose value is the comma-joined set of every directory path registered through setCRDir.
     */
    static final String KEY_CR_DIR = "dirs";

    private static CRDBManager dbObj;
    public static final String KEY_KEY = "key";
    public static final String KEY_VALUE = "value";
    public static final String TABLE_NAME = "globalkv";
    /**
     * Guards dbData and the table writes made with it, so the map and the rows change in one step.
     */
    private static final Object dbLock = new Object();
    /**
     * Cache of key to value text; besides stored rows it can hold a default that a missed
     * getString cached.
     */
    static Map<String, Object> dbData = new HashMap<>();

    /**
     * Time of the last error report from getString, so that at most one report is sent per ten
     * minutes.
     */
    private long lastUplaodTimeMills = 0L;

    private CRDBManager() {
        // Filling the cache first lets getSet on the next line read the directory list from
        // memory.
        dbData = getAll();
        crDirs = getSet(KEY_CR_DIR, new HashSet<String>());
    }

    /**
     * Although declared after the constructor, this field is initialised with the class, so the
     * constructor's assignment replaces this empty set.
     */
    private static Set<String> crDirs = new HashSet<>();


    public static CRDBManager createDBManager() {
        if (dbObj == null) {
            synchronized (CRDBManager.class) {
                // The second null check inside the class lock keeps two racing threads from
                // building two instances.
                if (dbObj == null) {
                    dbObj = new CRDBManager();
                }
            }
        }
        return dbObj;
    }


    /**
     * The single column read by getString's query.
     */
    private final String[] columns = new String[]{
            KEY_VALUE
    };
    private final String[] colAll = new String[]{
            KEY_KEY, KEY_VALUE
    };

    public boolean save(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_KEY, key);
        cv.put(KEY_VALUE, value);

        synchronized (dbLock) {
            dbData.put(key, value);
            // SQLiteDatabase.replace inserts or overwrites the row for this key and returns the
            // row id, or -1 on error, so true means the write landed.
            return Database.getDatabase().replace(TABLE_NAME
                    , null, cv) > 0;
        }
    }

    public String getString(String key, String defValue) {

        synchronized (dbLock) {
            // A cached key returns without touching the database, and this includes a default
            // cached by an earlier miss.
            if (dbData.containsKey(key)) {
                return (String) dbData.get(key);
            }
            try {
                Cursor c = Database.getDatabase().query(true, TABLE_NAME, columns
                        , KEY_KEY + "=?", new String[]{String.valueOf(key)}, null, null, null, "1");

                String value = defValue;
                if (c.moveToFirst()) {
                    value = c.getString(0);
                }

                c.close();

                // A miss caches the default too, so until a save for this key, later calls return
                // this first default rather than their own.
                dbData.put(key, value);
                return value;
            } catch (Exception e) {
                e.printStackTrace();
                // The report is throttled to one per 10 * 60 * 1000 = 600000 ms, and the default
                // is still returned on every failure.
                if (System.currentTimeMillis() - lastUplaodTimeMills > 10 * 60 * 1000) {
                    lastUplaodTimeMills = System.currentTimeMillis();
                    LogDog.f(TAG, "发生Cursor单条查询大于2M异常"
                            , false, new String[]{"REPORT_ID_PLACEHOLDER"});
                }

                return defValue;
            }
        }
    }

    public Map<String, Object> getAll() {
        Map<String, Object> retData = new HashMap<>();
        // Reads the table directly, bypassing the cache; column 0 is key and column 1 is value, in
        // the order the table is created.
        Cursor c = Database.getDatabase().rawQuery("select * from " + TABLE_NAME, null);

        while (c.moveToNext()) {
            // A row that fails to read is logged and skipped, so the remaining rows still load.
            try {
                String key = c.getString(0);
                String value = c.getString(1);
                retData.put(key, value);
            } catch (Exception e) {
                LogDog.u(TAG, e.getMessage());
            }
        }
        c.close();

        return retData;
    }


    public long getLong(String key, long defValue) {
        // The default passes through getString as text, so a stored non-numeric value makes
        // parseLong throw NumberFormatException.
        String temp = getString(key, "" + defValue);
        return Long.parseLong(temp);
    }

    public int getInt(String key, int defValue) {
        String temp = getString(key, "" + defValue);
        return Integer.parseInt(temp);
    }

    /**
     * Reads a set written by the Set overload of putValueToSPWithRefreshData by splitting its
     * comma-joined text; a missing key reads as empty text.
     */
    public Set<String> getSet(String key, Set<String> defValue) {
        Set<String> newS = new HashSet<>();
        String temp = getString(key, "");
        String[] result = temp.split(",");
        if (result.length == 0) {
            return defValue;
        }

        Collections.addAll(newS, result);
        return newS;
    }

    public boolean del(String key) {
        StringBuilder sb = new StringBuilder();
        sb.append(KEY_KEY).append("=?");


        // The cached entry is removed before the row, both under dbLock; the method returns true
        // only when a row was deleted, and false on any throwable.
        synchronized (dbLock) {
            dbData.remove(key);

            int ret = 0;
            try {
                ret = Database.getDatabase().delete(TABLE_NAME, sb.toString(), new String[]{String.valueOf(key)});
            } catch (Throwable e) {
                Log.e(TAG, ULErrorStackUtil.getCrashStack(e));
                return false;
            }

            return ret > 0;
        }
    }


    public String getBaseDir() {
        return getString(KEY_BASE_CR_DIR, "");
    }


    void clearBaseDir() {
        del(KEY_BASE_CR_DIR);
    }

    String getCRDir(String name) {
        return getString(name, null);
    }

    /**
     * Adds the path to the shared set, rewrites the whole set under the dirs key, then maps name
     * to path so that getCRDir can read it back.
     */
    void setCRDir(String name, String path) {
        crDirs.add(path);
        putValueToSPWithRefreshData(KEY_CR_DIR, crDirs);
        putValueToSPWithRefreshData(name, path);
    }

    private String getDirFiles(String dirMapName) {
        return getString(dirMapName + "_files", "");
    }

    private void setDirFiles(String dirMapName, String files) {
        putValueToSPWithRefreshData(dirMapName + "_files", files);
    }

    boolean isNearLimit(String dirMapName) {
        return getString(dirMapName + "_limit_flag", "-1").equals("1");
    }

    void setIsNearLimit(String dirMapName, boolean nearLimit) {
        putValueToSPWithRefreshData(dirMapName + "_limit_flag", nearLimit ? "1" : "0");
    }

    /**
     * Example: with no files, adding f1 stores f1, and adding f2 then stores f1,f2, ; the added
     * name also becomes the directory's _maxFile.
     */
    void addFileToDir(String dirMapName, String fileMapName) {
        String dirFiles = getDirFiles(dirMapName);
        // files of a directory are kept as a comma terminated list
        String newFiles = dirFiles.equals("") ? fileMapName + "," : dirFiles + fileMapName + ",";
        putValueToSPWithRefreshData(dirMapName + "_files", newFiles);
        putValueToSPWithRefreshData(dirMapName + "_maxFile", fileMapName);
    }

    /**
     * split drops trailing empty strings, so f1,f2, yields [f1, f2]; if f2's _canSend is not 1,
     * the result is [f1].
     */
    String[] getDirCanSendFiles(String dirMapName) {
        String[] files = getDirFiles(dirMapName).split(",");
        int length = files.length;
        if (length == 0) {
            return files;
        }
        length--;
        // the newest file is only included once it is marked sendable
        if (getFileCanSendByFile(files[length])) {
            return files;
        }
        String[] canSendFiles = new String[length];
        System.arraycopy(files, 0, canSendFiles, 0, length);
        return canSendFiles;
    }

    long getDirCurId(String dirMapName) {
        return getLong(dirMapName + "_curId", 0L);
    }

    /**
     * The last listed name is the newest file, because addFileToDir appends names in order.
     */
    String getMaxFile(String dirMapName) {
        String[] files = getDirFiles(dirMapName).split(",");
        int length = files.length;
        if (length == 0) {
            return null;
        }
        length--;
        return files[length];
    }

    boolean getMaxFileCanSendByDir(String dirMapName) {
        String maxFile = getMaxFile(dirMapName);
        return !TextUtils.isEmpty(maxFile) && getFileCanSendByFile(maxFile);
    }

    boolean getFileCanSendByFile(String fileMapName) {
        return getString(fileMapName + "_canSend", "-1").equals("1");
    }

    void setMaxFileCanSend(String fileMapName, boolean canSend) {
        putValueToSPWithRefreshData(fileMapName + "_canSend", canSend ? "1" : "0");
    }

    void refreshDirCurId(String dirMapName, long curId) {
        putValueToSPWithRefreshData(dirMapName + "_curId", "" + curId);
    }

    private int getFileSize(String fileMapName) {
        return getInt(fileMapName + "_size", 0);
    }

    private int getLogNumInFile(String fileMapName) {
        return getInt(fileMapName + "_logNum", 0);
    }

    /**
     * Counts writes into the file; the tenth write marks the file sendable, and every later call
     * marks it again.
     */
    private void addLogNumInFile(String fileMapName) {
        int curLogNum = getLogNumInFile(fileMapName) + 1;
        putValueToSPWithRefreshData(fileMapName + "_logNum", "" + curLogNum);
        if (curLogNum >= 10) {
            Log.d(TAG, "\u5b58\u6ee110\u6761\u53d1\u9001 curLogNum=" + curLogNum);
            setMaxFileCanSend(fileMapName, true);
        }
    }

    /**
     * Adds addSize to the file's stored size and compares the result with the directory's
     * _fileSize, which defaults to 10. Example: a STRIP directory adds 1 per write, so writes one
     * to nine raise _logNum to 9, and the tenth write reaches size 10 and marks the file sendable.
     */
    void resetFileSize(String dirMapName, String fileMapName, int addSize) {
        int size = getFileSize(fileMapName) + addSize;
        putValueToSPWithRefreshData(fileMapName + "_size", "" + size);
        if (size >= getDirFileSize(dirMapName)) {
            Log.d(TAG, "\u6587\u4ef6\u5b58\u6ee1\u53d1\u9001 size = " + size);
            setMaxFileCanSend(fileMapName, true);
        } else {
            addLogNumInFile(fileMapName);
        }
    }

    CRHelper.CRType getDirType(String dirMapName) {
        // A missing _type reads as 0, so a directory defaults to STRIP; setDirType writes the
        // matching 0 or 1.
        return getInt(dirMapName + "_type", 0) == 0 ? CRHelper.CRType.STRIP : CRHelper.CRType.SIZE;
    }

    void setDirType(String dirMapName, CRHelper.CRType type) {
        putValueToSPWithRefreshData(dirMapName + "_type", type == CRHelper.CRType.STRIP ? "0" : "1");
    }

    void setDirThrowType(String dirMapName, CRHelper.UpperLimitThrowType type) {
        putValueToSPWithRefreshData(dirMapName + "_throwType",
                "" + (type == CRHelper.UpperLimitThrowType.THROW_NEW ? 0 : 1));
    }

    CRHelper.UpperLimitThrowType getDirThrowType(String dirMapName) {
        // A missing _throwType reads as 0, which means THROW_NEW.
        return getInt(dirMapName + "_throwType", 0) == 0 ? CRHelper.UpperLimitThrowType.THROW_NEW
                : CRHelper.UpperLimitThrowType.THROW_OLD;
    }

    void setDirFileSize(String dirMapName, int fileSize) {
        putValueToSPWithRefreshData(dirMapName + "_fileSize", "" + fileSize);
    }

    private int getDirFileSize(String dirMapName) {
        return getInt(dirMapName + "_fileSize", 10);
    }

    /**
     * Example: with a current size of 0, the limit must be above 1048576 bytes and no more than
     * the base directory's limit, which defaults to 536870912. A rejected limit is recorded
     * through CRErrorHelper and nothing is stored.
     */
    boolean setDirLimit(String dirMapName, long limit) {
        // the limit must exceed the current size by more than 1M
        if (limit <= getDirCurSize(dirMapName) + 1048576L) {
            CRErrorHelper.createHelper()
                    .saveErrorWithNative("\u8bbe\u7f6e\u4e0a\u9650\u5c0f\u4e8e\u5f53\u524d\u6587\u4ef6\u5939\u5927\u5c0f\uff0b1M");
            return false;
        }
        // When dirMapName is the base directory itself, the limit is compared with the base's own
        // stored or default limit, so an equal value passes.
        if (limit > getDirLimit(getBaseDir())) {
            CRErrorHelper.createHelper()
                    .saveErrorWithNative("\u8bbe\u7f6e\u4e0a\u9650\u5927\u4e8e\u603b\u76ee\u5f55\u5927\u5c0f");
            return false;
        }
        putValueToSPWithRefreshData(dirMapName + "_limit", "" + limit);
        return true;
    }

    long getDirLimit(String dirMapName) {
        // When no limit is stored, the default is 536870912 bytes.
        return getLong(dirMapName + "_limit", 536870912L);
    }

    long getDirLimit(String dirMapName, long defLimit) {
        return getLong(dirMapName + "_limit", defLimit);
    }

    /**
     * The added size is counted both for the directory and for the base directory, so the base
     * total grows with every child's additions.
     */
    void refreshDirSizeOnAdd(String dirMapName, long addSize) {
        setDirCurSize(dirMapName, getDirCurSize(dirMapName) + addSize);
        String baseDir = getBaseDir();
        setDirCurSize(baseDir, getDirCurSize(baseDir) + addSize);
    }

    private void setDirCurSize(String dirMapName, long curSize) {
        putValueToSPWithRefreshData(dirMapName + "_curSize", "" + curSize);
    }

    long getDirCurSize(String dirMapName) {
        return getLong(dirMapName + "_curSize", 0L);
    }

    void setDirItemId(String dirMapName, int itemId) {
        // Example: after 2147483646 the caller passes Integer.MAX_VALUE, which is stored as 0, so
        // ids wrap around before int overflow.
        int newItemId = itemId >= Integer.MAX_VALUE ? 0 : itemId;
        putValueToSPWithRefreshData(dirMapName + "_item_id", "" + newItemId);
    }

    public int getDirItemId(String dirMapName) {
        return getInt(dirMapName + "_item_id", 0);
    }

    /**
     * A false deleteSuccess only records an error; the stored records are removed either way.
     */
    void removeFile(String dirMapName, String fileMapName, long deleteSize, boolean deleteSuccess) {
        if (!deleteSuccess) {
            CRErrorHelper.createHelper()
                    .saveErrorWithNative("\u5220\u9664\u6587\u4ef6\u5931\u8d25dirName:" + dirMapName + ",fileName:" + fileMapName);
        }
        removeFileOnlyOperateSp(dirMapName, fileMapName, deleteSize);
    }

    /**
     * Drops the entry name, from the list, subtracts deleteSize from both the directory total and
     * the base total, and clears the file's keys; a file that is not listed is only recorded as an
     * error.
     */
    void removeFileOnlyOperateSp(String dirMapName, String fileMapName, long deleteSize) {
        String dirFiles = getDirFiles(dirMapName);
        // contains tests for a substring of the comma-joined list.
        if (dirFiles.contains(fileMapName)) {
            setDirFiles(dirMapName, dirFiles.replace(fileMapName + ",", ""));
            setDirCurSize(dirMapName, getDirCurSize(dirMapName) - deleteSize);
            String baseDir = getBaseDir();
            setDirCurSize(baseDir, getDirCurSize(baseDir) - deleteSize);
            doClearSP(fileMapName);
        } else {
            CRErrorHelper.createHelper()
                    .saveErrorWithNative("\u79fb\u9664\u6587\u4ef6\u65f6SP\u4fdd\u5b58\u7684\u76ee\u5f55\u6587\u4ef6\u4e2d\u6ca1\u6709\u6b64\u6587\u4ef6"
                            + dirMapName + ",fileName:" + fileMapName);
        }
    }

    /**
     * Stores one size per id under fileMapName_id; getFileSizeById reads it back, with 0 for a
     * missing id.
     */
    void saveFileSizes(String fileMapName, int id, int size) {
        putValueToSPWithRefreshData(fileMapName + "_" + id, "" + size);
    }

    int getFileSizeById(String fileMapName, int id) {
        return getInt(fileMapName + "_" + id, 0);
    }

    void doClearSP(String fileMapName) {
        del(fileMapName + "_id");
        del(fileMapName + "_ids");
        del(fileMapName + "_size");
        del(fileMapName + "_canSend");
        // Any cached key containing the file name, such as its _logNum or per-id sizes, is
        // collected under dbLock. The keys are deleted afterwards because del removes entries from
        // dbData, which would throw ConcurrentModificationException during the iteration.
        List<String> keys = new ArrayList<>();
        synchronized (dbLock) {
            for (Map.Entry<String, Object> entry : dbData.entrySet()) {
                if (entry.getKey().contains(fileMapName)) {
                    keys.add(entry.getKey());
                }
            }
        }
        for (String key : keys) {
            del(key);
        }
    }

    void putValueToSPWithRefreshData(String key, String value) {
        save(key, value);
    }

    /**
     * values must be non-empty, because the trailing-comma removal below has nothing to drop on an
     * empty set and throws. Example: {a, b} is saved as a,b, in the set's iteration order.
     */
    void putValueToSPWithRefreshData(String key, Set<String> values) {
        StringBuffer buffer = new StringBuffer();
        Iterator<String> iterator = values.iterator();
        while (iterator.hasNext()) {
            buffer.append(iterator.next() + ",");
        }
        buffer.deleteCharAt(buffer.length() - 1);
        save(key, buffer.toString());
    }
}
