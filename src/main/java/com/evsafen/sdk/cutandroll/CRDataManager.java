/*
 * Starts the cut-and-roll subsystem and queues data for CRWorker to save. If the log configuration
 * turns ENABLE_U off, init deletes the base directory's folder and recreates an empty globalkv
 * table, and in every case it then builds the singletons in order. Byte, stream and force beans
 * enter a shared list under mDataLock; the worker peeks at the head with getNextData and calls
 * removeData when it is done. mFileOperateListener turns file events into CRDBManager updates,
 * mostly under mSPLock, and notifies registered check listeners when a file becomes sendable.
 */
package com.evsafen.sdk.cutandroll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsafen.sdk.db.Database;
import com.evsafen.sdk.tool.LogDog;
import com.evsafen.sdk.uelogutil.ULFileUtils;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.LogShopImpl;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CRDataManager {
    private static final String TAG = CRDataManager.class.getName();
    private static CRDataManager instance;
    /**
     * Pending beans in arrival order; index 0 is the next one to save.
     */
    static List<CRDataBean> saveDatas = new ArrayList<>();
    private static final Object mDataLock = new Object();
    /**
     * Serialises the multi-step CRDBManager updates made by the file event handlers.
     */
    static final Object mSPLock = new Object();
    private static List<CRHelper.OnCheckHasSendListener> checkHasSendListeners = new ArrayList<>();


    /**
     * Synchronized so that concurrent calls do not reset the table or build the singletons in
     * parallel.
     */
    public synchronized static void init(Context context) {
        Database.createDB(context);

        LogDog.i(TAG, "CRDataManager init");
        if (Log.getImpl() instanceof LogShopImpl) {
            LogShopImpl shopLog = (LogShopImpl) Log.getImpl();
            shopLog.checkLogCfg();

            if (!LogShopImpl.ENABLE_U) {
                LogDog.i(TAG, "uelog的开关被关闭");
                SQLiteDatabase mSQL = Database.getDatabase();

                // This is read through getDBString, so if the CRDBManager singleton is not yet
                // built, it is built only after the table reset below and loads the new empty
                // table.
                String encreptDir = CRDataManager.getDBString(CRDBManager.KEY_BASE_CR_DIR, "");
                File baseDir = context.getExternalFilesDir(null);
                File encreptFloder = new File(baseDir, encreptDir);
                // An empty stored name would resolve to the external files root itself, so
                // deletion requires a non-empty name as well as an existing folder.
                if (encreptDir.length() > 0 && encreptFloder.exists()) {
                    LogDog.i(TAG, "EncreptDir存在，删除加密文件" + encreptFloder.getName());
                    ULFileUtils.deleteDirWihtFile(encreptFloder);
                }
                LogDog.i(TAG, "开始删库");
                // Dropping and recreating the table clears every stored key, including directory
                // lists, sizes and ids. The new table makes key its primary key, which
                // CRDBManager's replace relies on to overwrite rows.
                mSQL.execSQL("DROP TABLE IF EXISTS " + CRDBManager.TABLE_NAME);


                StringBuilder sb = new StringBuilder(200);
                sb.append("CREATE TABLE IF NOT EXISTS ")
                        .append(CRDBManager.TABLE_NAME)
                        .append(" (").append(CRDBManager.KEY_KEY).append(" VARCHAR primary key,")
                        .append(CRDBManager.KEY_VALUE)
                        .append(" VARCHAR)");

                mSQL.execSQL(sb.toString());
                LogDog.i(TAG, "开始跑路");
            }
        }

        CRErrorHelper.createHelper();
        CRDataManager.createDataManager();
        CRDBManager.createDBManager();
        CRFileSystem.createFileSystem(context);
        CRWorker.getInstance().init();
    }

    private static final String[] columns = new String[]{
            CRDBManager.KEY_VALUE
    };

    /**
     * Bytes held by queued byte beans; stream beans add nothing to this total.
     */
    private static long curLength = 0;

    /**
     * 2 * 1024 * 1024 = 2097152 bytes.
     */
    private static final long DATA_MEM_LIMIT = 1024 * 1024 * 2;


    /**
     * Unlike CRDBManager.getString, this always queries the table and never reads the cache,
     * although it writes the found value or the default into CRDBManager.dbData.
     */
    public static String getDBString(String key, String defValue) {

        try {
            Cursor c = Database.getDatabase().query(true, CRDBManager.TABLE_NAME, columns
                    , CRDBManager.KEY_KEY + "=?", new String[]{String.valueOf(key)}, null, null, null, "1");

            String temp;
            if (c.moveToFirst()) {
                temp = c.getString(0);
            } else {
                temp = defValue;
            }

            c.close();

            CRDBManager.dbData.put(key, temp);
            return temp;
        } catch (Exception e) {
            e.printStackTrace();
            // Reports are throttled to one per 600000 ms, using this class's own timestamp.
            if (System.currentTimeMillis() - lastUplaodTimeMills > 10 * 60 * 1000) {
                lastUplaodTimeMills = System.currentTimeMillis();
                LogDog.f(TAG, "发生Cursor单条查询大于2M异常"
                        , false, new String[]{"REPORT_ID_PLACEHOLDER"});
            }
            return defValue;
        }
    }

    private static long lastUplaodTimeMills = 0;

    private CRDataManager() {

    }


    static CRDataManager createDataManager() {
        if (instance == null) {
            synchronized (CRDataManager.class) {
                if (instance == null) {
                    instance = new CRDataManager();
                }
            }
        }

        return instance;
    }


    public void addCheckHasSendListeners(CRHelper.OnCheckHasSendListener c) {
        checkHasSendListeners.add(c);
    }

    void addDataBeanToList(String mapName, byte[] data) {
        synchronized (mDataLock) {
            // Example: with 2000000 bytes queued, a 500000-byte array is still accepted, for a
            // total of 2500000, because only the prior total is checked. The next array is dropped
            // silently until removeData lowers the total.
            if (curLength >= DATA_MEM_LIMIT) {
                return;
            }

            curLength += data.length;
            CRDataManager.saveDatas.add(new CRDataBean(mapName, data));
            CRWorker.getInstance().doSave();
        }
    }

    void addForceBeanToList(String mapName) {
        // A force bean carries an empty array, so it adds nothing to curLength and is never
        // refused by the memory cap.
        CRDataBean bean = new CRDataBean(mapName, new byte[0]);
        bean.type = CRDataBean.DATA_TYPE_FORCE;
        synchronized (mDataLock) {
            CRDataManager.saveDatas.add(bean);
        }

        CRWorker.getInstance().doSave();
    }

    void addDataBeanToList(String mapName, InputStream inputStream) {
        synchronized (mDataLock) {
            CRDataManager.saveDatas.add(new CRDataBean(mapName, inputStream));
        }
        CRWorker.getInstance().doSave();
    }

    /**
     * Peeks without removing; the caller must pass the bean to removeData after handling it, or
     * the same bean comes back again.
     */
    CRDataBean getNextData() {
        synchronized (mDataLock) {
            if (CRDataManager.saveDatas.size() == 0) {
                return null;
            }
            return CRDataManager.saveDatas.get(0);

        }
    }

    void removeData(CRDataBean dataBean) {
        synchronized (mDataLock) {
            CRDataManager.saveDatas.remove(dataBean);
            // A stream bean has null data, so only byte data is subtracted.
            if (dataBean.data != null) {
                curLength -= dataBean.data.length;
            }
        }
    }

    static OnFileOperateListener mFileOperateListener = new OnFileOperateListener() {


        @Override
        public void onDirCreate(String mapName, String path) {
            synchronized (CRDataManager.mSPLock) {
                CRDBManager.createDBManager().setCRDir(mapName, path);
            }
        }

        @Override
        public void onBaseDirInit(String baseDirMapName) {
            synchronized (CRDataManager.mSPLock) {
                CRDBManager.createDBManager().putValueToSPWithRefreshData(CRDBManager.KEY_BASE_CR_DIR, baseDirMapName);
                // 设置基础目录上限
                long baseLimit = 536870912L;
                CRDBManager.createDBManager().setDirLimit(baseDirMapName, baseLimit);
            }
        }

        @Override
        public void onAddCRFile(String mapName, String fileMapName) {
            synchronized (CRDataManager.mSPLock) {
                long curId = CRDBManager.createDBManager().getDirCurId(mapName);
                curId++;

                //建立文件起始的Id
                CRDBManager.createDBManager().refreshDirCurId(mapName, curId);
                CRDBManager.createDBManager().addFileToDir(mapName, fileMapName);

                CRDBManager.createDBManager().putValueToSPWithRefreshData(fileMapName, "" + curId);
            }
        }

        @Override
        public void onWriteFileComplete(String dirMapName, String fileMapName, int writeDataSize) {
            synchronized (CRDataManager.mSPLock) {
                int writeSize = writeDataSize;
                int addSize = CRDBManager.createDBManager().getDirType(dirMapName) == CRHelper.CRType.STRIP ? 1
                        : writeSize + 4 + 4;

                CRDBManager.createDBManager().resetFileSize(dirMapName, fileMapName, addSize);
                int curItemId = CRDBManager.createDBManager().getDirItemId(dirMapName);
                CRDBManager.createDBManager().setDirItemId(dirMapName, curItemId + 1);

                CRDBManager.createDBManager().refreshDirSizeOnAdd(dirMapName, writeDataSize + 4 + 4);

                // Read after resetFileSize, so a write that filled the file triggers the
                // notification in the same call.
                boolean canSend = CRDBManager.createDBManager().getFileCanSendByFile(fileMapName);
                if (canSend) {
                    // 通知已有可发送内容
                    for (CRHelper.OnCheckHasSendListener checkHasSendListener : checkHasSendListeners) {
                        checkHasSendListener.onHasSendFile(dirMapName);
                    }
                }
            }
        }

        @Override
        public void onSaveForceSuccess(String dirMapName, String mapName) {
            boolean canSend = CRDBManager.createDBManager().getFileCanSendByFile(mapName);
            if (canSend) {
                // 通知已有可发送内容
                for (CRHelper.OnCheckHasSendListener checkHasSendListener : checkHasSendListeners) {
                    checkHasSendListener.onHasSendFile(dirMapName);
                }
            }
        }

        @Override
        public void onFileClearFinished(String dirMapName, String fileMapName, long deleteSize, boolean hasException) {
            synchronized (CRDataManager.mSPLock) {
                // Removes the file's records and subtracts deleteSize from the directory and base
                // totals.
                CRDBManager.createDBManager().removeFile(dirMapName, fileMapName, deleteSize, hasException);
            }
        }

        @Override
        public void onReadException(String mapName, String fileMapName, long deleteSize, String msg) {
            // 发生异常，删除对应记录信息
            CRErrorHelper.createHelper().saveErrorWithNative(msg);
            // Uses removeFileOnlyOperateSp, which skips the delete-failure error and only updates
            // the stored records.
            synchronized (CRDataManager.mSPLock) {
                CRDBManager.createDBManager().removeFileOnlyOperateSp(mapName, fileMapName, deleteSize);
            }
        }
    };

    /**
     * Callbacks for file lifecycle events, implemented by mFileOperateListener.
     */
    interface OnFileOperateListener {
        void onAddCRFile(String dirMapName, String fileMapName);

        void onBaseDirInit(String baseDirMapName);

        void onDirCreate(String mapName, String path);

        void onFileClearFinished(String dirMapName, String fileMapName, long deleteSize, boolean deleteSuccess);

        void onReadException(String dirMapName, String fileMapName, long deleteSize, String msg);

        void onSaveForceSuccess(String dirMapName, String fileMapName);

        void onWriteFileComplete(String dirMapName, String fileMapName, int writeDataSize);
    }

}
