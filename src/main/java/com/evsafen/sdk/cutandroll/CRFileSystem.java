/*
 * Keeps log records as files in rolling directories under the app's external files dir. Directory
 * and file names, item ids, record sizes and send flags live in CRDBManager, and each file event
 * is reported to CRDataManager.mFileOperateListener. saveData checks directories and size limits,
 * then writes a record either to the current file or to a new one once the current file is marked
 * sendable. A record is a 4-byte big-endian id, a 4-byte big-endian length, then the payload. read
 * parses that layout back and cross-checks each length against the size stored in the database.
 * readCanSend and readToStream serve sendable files, and clear deletes them afterwards.
 */
package com.evsafen.sdk.cutandroll;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.evsafen.sdk.utils.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class CRFileSystem {
    private static final String TAG = CRFileSystem.class.getName();
    /** 跟路径文件夹的大小 */
    static final long BASE_DIR_LIMIT = 512 * 1024 * 1024;
    /** 单文件夹的大小 */
    private static final int DIR_LIMIT = 50 * 1024 * 1024;

    static final long SMALL_LIMIT = 1024 * 1024;

    /**
     * One MiB of headroom; isUpperLimit raises the near-limit flag once less than this remains.
     */
    private static final int M_ONE = 1024 * 1024;
    /** 单条日志大小的限制,10M */
    private static final int SINGLE_LOG_SIZE_LIMIT = 10 * 1024 * 1024;

    /**
     * Chunk size used when copying a record stream into its file.
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     * Random-name attempts per creation; after the last failed attempt the last name is still
     * used.
     */
    private static final int MAX_CREATE_TIMES = 3;

    private static CRFileSystem instance;

    /**
     * Holds the application context weakly; it is only read during base directory setup.
     */
    private WeakReference<Context> mContext;
    /** 跟目录 */
    private File baseDirFile;
    /** dirmapName对应的File Map */
    private Map<String, File> crDirFiles;

    /**
     * Byte widths of the record header: id first, then payload length, so the payload starts at
     * offset 8.
     */
    static final int LEN_ID = 4;
    static final int LEN_SIZE = 4;

    /**
     * Only the first caller's context is used; later calls return the existing instance unchanged.
     */
    public static CRFileSystem createFileSystem(Context ctx) {
        if (instance == null) {
            synchronized (CRFileSystem.class) {
                if (instance == null)
                    instance = new CRFileSystem(ctx);
            }
        }
        return instance;
    }

    private CRFileSystem(Context ctx) {
        mContext = new WeakReference<>(ctx.getApplicationContext());
        crDirFiles = new HashMap<>();
        initBaseDir();
    }

    /**
     * 生成跟目录
     */
    private void initBaseDir() {
        File baseDir = mContext.get().getExternalFilesDir(null);

        // A base dir name stored in the database is reused, so logs survive restarts; otherwise a
        // fresh random name is tried and then announced to the listener.
        String baseDirName = CRDBManager.createDBManager().getBaseDir();
        if (TextUtils.isEmpty(baseDirName)) {
            int createTimes = 0;
            do {
                baseDirName = getRandomFileName();
                baseDirFile = new File(baseDir, baseDirName);
            } while (!checkDir(baseDirFile) && ++createTimes < MAX_CREATE_TIMES);

            CRDataManager.mFileOperateListener.onBaseDirInit(baseDirName);
        } else {
            baseDirFile = new File(baseDir, baseDirName);
            // If the stored directory can't be created, the stored name is cleared so a later
            // initialization picks a new one; this instance keeps the failing path.
            if (!checkDir(baseDirFile)) {
                CRErrorHelper.createHelper().saveErrorWithNative("滚动跟目录创建失败，重新创建！");
                CRDBManager.createDBManager().clearBaseDir();
            }
        }
        return;
    }

    /**
     * Uses the same reuse-or-randomize scheme as the base dir, one level down. The map entry is
     * added only when the directory exists, so a failed creation is retried by the next getDirFile
     * call; the File is returned either way.
     */
    File createCRDir(String dirMapName) {
        String crDirName = CRDBManager.createDBManager().getCRDir(dirMapName);
        File crFile;
        if (TextUtils.isEmpty(crDirName)) {
            int createTimes = 0;
            do {
                crDirName = getRandomFileName();
                crFile = new File(baseDirFile, crDirName);
            } while (!checkDir(crFile) && ++createTimes < MAX_CREATE_TIMES);

            CRDataManager.mFileOperateListener.onDirCreate(dirMapName, crDirName);
        } else {
            crFile = new File(baseDirFile, crDirName);
        }
        //检测文件夹存在之后才向map中添加
        if (checkDir(crFile))
            crDirFiles.put(dirMapName, crFile);

        return crFile;
    }

    /**
     * 获取滚动目录
     *
     * @param dirMapName map对应的名称
     * @return dirFile
     */
    public File getDirFile(String dirMapName) {
        // Cached directories are returned directly; a missing entry goes through createCRDir,
        // which may return a directory that does not exist.
        if (crDirFiles.containsKey(dirMapName))
            return crDirFiles.get(dirMapName);
        else
            return createCRDir(dirMapName);
    }

    /**
     * 创建文件
     *
     * @param dirMapName 对应的map名称
     */
    private File createCRFile(String dirMapName) {

        // Only a name that does not yet exist is chosen. The file is not created here; it appears
        // on its first write, and the listener learns the name now.
        File dirFile = getDirFile(dirMapName);

        int createTimes = 0;
        String fileName;
        File crFile;
        do {
            fileName = getRandomFileName();
            crFile = new File(dirFile, fileName);
        }
        while (crFile.exists() && ++createTimes < MAX_CREATE_TIMES);
        CRDataManager.mFileOperateListener.onAddCRFile(dirMapName, fileName);
        return crFile;
    }

    /************************************* 文件操作模块 ********************************************/

    final static int SAVE_ERROR = 0;
    /**
     * SAVE_THROW_NEW means the record was dropped under the throw-new policy while its item id was
     * still consumed.
     */
    final static int SAVE_THROW_NEW = 1;
    final static int SAVE_SUCCESS = 2;

    /**
     * The first save for an unregistered map name only creates its directory and fails, so the
     * caller has to save again. Type 3 writes nothing, type 1 appends a byte record, and other
     * types are copied from the bean's stream.
     */
    int saveData(CRDataBean dataBean) {
        if (!checkDir(baseDirFile))
            return SAVE_ERROR;
        if (!crDirFiles.containsKey(dataBean.dirMapName)) {
            createCRDir(dataBean.dirMapName);
            return SAVE_ERROR;
        } else if (!checkDir(crDirFiles.get(dataBean.dirMapName)))
            return SAVE_ERROR;

        String dirMapName = dataBean.dirMapName;
        // The next item id is one past the last id stored for this directory.
        int itemId = CRDBManager.createDBManager().getDirItemId(dataBean.dirMapName) + 1;

        // Under the THROW_NEW policy the record is discarded but the id counter still advances.
        // Under any other policy the oldest sendable file is deleted and the save goes on.
        if (isUpperLimit(dirMapName)) {
            if (CRDBManager.createDBManager().getDirThrowType(dirMapName) == CRHelper.UpperLimitThrowType.THROW_NEW) {
                CRDBManager.createDBManager().setDirItemId(dirMapName, itemId);
                return SAVE_THROW_NEW;
            } else {
                clear(dirMapName, 1);
                CRErrorHelper.createHelper().saveErrorWithNative("data upper limit throw old data");
            }
        }

        String crFileName = CRDBManager.createDBManager().getMaxFile(dirMapName);
        boolean isLastCanSend = CRDBManager.createDBManager().getMaxFileCanSendByDir(dirMapName);

        // Type 3 writes nothing; it marks the current file sendable, so the next save starts a new
        // file.
        if (dataBean.type == 3) {
            CRDBManager.createDBManager().setMaxFileCanSend(crFileName, true);
            CRDataManager.mFileOperateListener.onSaveForceSuccess(dirMapName, crFileName);
            return SAVE_SUCCESS;
        }

        File crFile;
        // A new file is started when the current one is already sendable or no current file is
        // recorded.
        if (isLastCanSend || TextUtils.isEmpty(crFileName))
            crFile = createCRFile(dirMapName);
        else
            crFile = new File(getDirFile(dirMapName), crFileName);
        boolean saveResult;
        int dataSize = dataBean.data.length;
        // Only the type 1 path records the record size in the database before writing.
        if (dataBean.type != 1)
            saveResult = saveStreamToFile(crFile, dataBean);
        else {
            CRDBManager.createDBManager().saveFileSizes(crFile.getName(), itemId, dataSize);
            saveResult = writeByte(crFile, getHeadBytes(itemId, dataBean), dataBean);
        }

        if (saveResult) {
            CRDataManager.mFileOperateListener.onWriteFileComplete(dirMapName, crFile.getName(), dataSize);
            return SAVE_SUCCESS;
        } else {
            CRErrorHelper.createHelper().saveErrorWithNative("出现写入异常,重新写入时新建文件再写");
            // After a write failure the file recorded as current is marked sendable, so the next
            // save writes to a new file.
            CRDBManager.createDBManager().setMaxFileCanSend(crFileName, true);
            return SAVE_ERROR;
        }

    }

    private boolean saveStreamToFile(File persistFile, CRDataBean dataBean) {
       return writeInputStream(persistFile, dataBean);
    }

    /**
     * Seeds a Random with the current milliseconds and Base64-encodes the millis followed by the
     * first random int. Two calls within the same millisecond therefore return the same name.
     */
    private static String getRandomFileName() {
        Random random = new Random();
        long seed = System.currentTimeMillis();
        random.setSeed(seed);
        String timeRandom = "" + seed + random.nextInt();
        return Base64.encodeToString(timeRandom.getBytes(), Base64.NO_WRAP);
    }

    /**
     * 清理标记可上传的前alreadyReadCounts个日志文件
     */
    void clear(String dirMapName, int alreadyReadCounts) {
        // Deletes the first alreadyReadCounts sendable files in the order the database lists them;
        // asking for more than exist deletes nothing. Each attempt is reported with the length
        // read before deleting, whether or not the delete succeeded.
        String[] dirCanSendFiles = CRDBManager.createDBManager().getDirCanSendFiles(dirMapName);
        if (alreadyReadCounts > dirCanSendFiles.length) {
            CRErrorHelper.createHelper().saveErrorWithNative("删除文件长度超过可发送文件长度");
            return;
        }
        long fileSize;
        boolean deleteResult;
        for (int i = 0; i < alreadyReadCounts; i++) {
            File file = new File(getDirFile(dirMapName), dirCanSendFiles[i]);
            fileSize = file.length();
            deleteResult = file.delete();
            CRDataManager.mFileOperateListener.onFileClearFinished(dirMapName, dirCanSendFiles[i], fileSize, deleteResult);
        }
    }

    /**
     * 检测文件夹是否存在，不存在则自动创建
     */
    private boolean checkDir(File dir) {
        // A plain file sitting at the directory path is deleted first. mkdir creates only the last
        // path level, so the parent must already exist.
        if (dir.isFile()) {
            if (!dir.delete())
                return false;
        }

        return dir.exists() || dir.mkdir();
    }

    /**
     * Merges the records of up to maxNum sendable files into one insertion-ordered map keyed by
     * log id. A repeated id keeps its first position but takes the later value.
     */
    Map<Integer, byte[]> readCanSend(String dirMapName, int maxNum) {
        Map<Integer, byte[]> fileDatas = new LinkedHashMap<>();

        String[] dirCanSendFiles = CRDBManager.createDBManager().getDirCanSendFiles(dirMapName);

        if (dirCanSendFiles.length == 0) return fileDatas;

        int readNum = maxNum;
        if (dirCanSendFiles.length < maxNum) {
            readNum = dirCanSendFiles.length;
            CRErrorHelper.createHelper().saveErrorWithNative("read num > files num");
        }
        for (int i = 0; i < readNum; i++) {
            Map<Integer, byte[]> datas = read(dirMapName, dirCanSendFiles[i]);
            fileDatas.putAll(datas);
        }
        return fileDatas;
    }

    /**
     * Opens only the first sendable file as a raw stream, headers included; the caller must close
     * it. It returns null when no file is sendable or the open fails.
     */
    InputStream readToStream(String dirMapName) {
        String[] dirCanSendFiles = CRDBManager.createDBManager().getDirCanSendFiles(dirMapName);

        if (dirCanSendFiles.length == 0) return null;

        File dirFile = getDirFile(dirMapName);
        File file = new File(dirFile, dirCanSendFiles[0]);
        return readFileToStream(file);
    }

    /**
     * 读取指定文件中的全部日志，每条日志由id、size和数据组成
     *
     * @return logId对应数据的Map
     */
    private Map<Integer, byte[]> read(String dirMapName, String fileName) {
        // Parses records until the file ends or a check fails; the records read before the failure
        // are still returned.
        Map<Integer, byte[]> fileByte = new LinkedHashMap<>();
        File dirFile = getDirFile(dirMapName);
        File file = new File(dirFile, fileName);
        if (!file.exists()) {
            CRDataManager.mFileOperateListener.onReadException(dirMapName, fileName, 0, "文件出现异常" + fileName);
            return fileByte;
        }
        long fileLen = file.length();
        if (fileLen <= 0) {
            CRDataManager.mFileOperateListener.onReadException(dirMapName, fileName, 0, "一个空的文件" + fileName + ",len:" + fileLen);
            return fileByte;
        }
        BufferedSource source = null;
        try {
            source = Okio.buffer(Okio.source(file));
            byte[] itemIdByte;
            byte[] itemSizeByte;
            for (int i = 0; ; i++) {
                int logId;
                int logSize = 0;
                itemIdByte = new byte[LEN_ID];
                itemSizeByte = new byte[LEN_SIZE];
                byte[] itemPackByte;
                int readLen;
                try {
                    // readLen is set to -1 or to the field width only so that one test handles the
                    // end of the file.
                    readLen = source.exhausted() ? -1 : LEN_ID;
                    if (readLen <= 0) {
                        Log.d(TAG, "读取数据结束" + readLen);
                        break;
                    }
                    source.readFully(itemIdByte);
                    logId = bytes2Int(itemIdByte);
                    // The size stored at write time under this file name and id must be nonzero,
                    // or parsing stops.
                    int spSize = CRDBManager.createDBManager().getFileSizeById(fileName, logId);
                    if (spSize == 0) {
                        CRDataManager.mFileOperateListener.onReadException(dirMapName, fileName, 0, "读取数据: 异常,id:" + logId + ",log的size在sp中的值为0:文件名:" + fileName);
                        break;
                    }
                    readLen = source.exhausted() ? -1 : LEN_SIZE;
                    if (readLen <= 0) {
                        CRDataManager.mFileOperateListener.onReadException(dirMapName, fileName, fileLen, "读取数据: 异常,id:" + logId + ",获取log大小时发生错误文件已经读完:fileName:" + fileName);
                        break;
                    }
                    source.readFully(itemSizeByte);

                    logSize = bytes2Int(itemSizeByte);

                    // The 10 MiB cap is checked before readByteArray allocates the buffer, so a
                    // corrupt length can't trigger a huge allocation.
                    if (logSize > SINGLE_LOG_SIZE_LIMIT) {
                        CRDataManager.mFileOperateListener.onReadException(dirMapName, fileName, fileLen, "一条长度大于" + SINGLE_LOG_SIZE_LIMIT + "的log,文件名:"+fileName+",logid:"+logId);
                        break;
                    }

                    if (spSize != logSize) {
                        // 文件中log长度与sp中的不一致
                        CRDataManager.mFileOperateListener.onReadException(dirMapName, fileName, fileLen, "文件中存储的size和sp中存储的size不一致spSize:" + spSize + ",size:" + logSize);
                        break;
                    }

                    // Equal negative values pass the stored-size comparison, so this check catches
                    // them.
                    if (logSize <= 0) {
                        CRDataManager.mFileOperateListener.onReadException(dirMapName, fileName, fileLen, "读取数据: 异常,id:" + logId + ",size:" + logSize + ",fileName" + fileName);
                        break;
                    }

                    // A truncated payload makes readByteArray throw; the catch below reports it
                    // and ends the loop.
                    itemPackByte = source.readByteArray(logSize);
                } catch (IOException e) {
                    CRDataManager.mFileOperateListener.onReadException(dirMapName, fileName, fileLen, e.getMessage());
                    break;
                }
                fileByte.put(logId, itemPackByte);
            }

        } catch (FileNotFoundException e) {
            CRDataManager.mFileOperateListener.onReadException(dirMapName, fileName, fileLen, e.getMessage());
        } finally {
            closeQuietly(source);
        }
        return fileByte;
    }

    private InputStream readFileToStream(File file) {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
        } catch (IOException e) {
            CRErrorHelper.createHelper().saveErrorWithNative("get file stream error.");
        }
        return inputStream;
    }


    /**
     * 写入数据
     */
    private boolean writeByte(File file, byte[] head, CRDataBean dataBean) {
        return writeByte(file, head, dataBean.data);
    }


    /**
     * Opens in append mode, so the header and data follow any earlier records; a failure is
     * recorded and false is returned.
     */
    private boolean writeByte(File file, byte[] head, byte[] data) {
        BufferedSink bufferedSink = null;
        try {
            bufferedSink = Okio.buffer(Okio.appendingSink(file));
            bufferedSink.write(head);
            bufferedSink.write(data);
            bufferedSink.flush();
        } catch (IOException e) {
            e.printStackTrace();
            CRErrorHelper.createHelper().saveErrorWithNative(e.getMessage());
            return false;
        } finally {
            closeQuietly(bufferedSink);
        }
        return true;
    }

    /**
     * Copies the stream starting 8 bytes in, then writes the id and total length into the first 8
     * bytes. This gives the same layout as writeByte, but at fixed offsets from the start of the
     * file rather than its end. The id is read again from the database, and the input stream is
     * closed here.
     */
    private boolean writeInputStream(File file, CRDataBean dataBean) {
        InputStream inputStream = dataBean.mStream;
        RandomAccessFile writer = null;
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        int log_id = CRDBManager.createDBManager().getDirItemId(dataBean.dirMapName) + 1;
        try {
            writer = new RandomAccessFile(file, "rw");
            len = 0;
            while (true) {
                int readLen = inputStream.read(buffer);
                if (readLen == -1)
                    break;
                writer.seek(len + LEN_SIZE + LEN_ID);
                writer.write(buffer, 0, readLen);
                len += readLen;
            }

            // The header is written last because the payload length is known only after the copy
            // ends.
            writer.seek(0);
            writer.write(int2Bytes(log_id));
            writer.seek(LEN_SIZE);
            writer.write(int2Bytes(len));
            return true;

        } catch (IOException e) {
            CRErrorHelper.createHelper().saveErrorWithNative(e.getMessage());
            return false;
        } finally {
            closeQuietly(inputStream, writer);
        }

    }

    /**
     * Closes each non-null resource in order; an error from one does not stop the rest.
     */
    private static void closeQuietly(Closeable... cloes) {
        if (cloes == null) {
            return;
        }
        for (Closeable clo : cloes) {
            if (clo != null) {
                try {
                    clo.close();
                } catch (IOException e) {
                    //忽略异常
                }
            }
        }
    }

    /**
     * Sizes and limits come from the database, and the base dir is keyed by its directory name.
     * The near-limit flag is set and logged once when either level is within 1 MiB of its limit,
     * and cleared and logged once both recover. For example, dirSize 49.5 MiB against a 50 MiB
     * limit raises the flag but returns false until dirSize reaches 50 MiB.
     */
    private boolean isUpperLimit(String dirMapName) {
        long dirSize = CRDBManager.createDBManager().getDirCurSize(dirMapName);
        long dirLimit = CRDBManager.createDBManager().getDirLimit(dirMapName, DIR_LIMIT);
        long baseDirSize = CRDBManager.createDBManager().getDirCurSize(baseDirFile.getName());
        long baseDirLimit = CRDBManager.createDBManager().getDirLimit(baseDirFile.getName());

        if ((dirSize + M_ONE < dirLimit && baseDirSize + M_ONE < baseDirLimit)
                || CRDBManager.createDBManager().isNearLimit(dirMapName)) {
            if (dirSize + M_ONE < dirLimit && baseDirSize + M_ONE < baseDirLimit
                    && CRDBManager.createDBManager().isNearLimit(dirMapName)) {
                CRErrorHelper.createHelper().saveErrorWithNative("从还差1M到达设置的存储上限已恢复" +
                        "dirSize:" + dirSize + ",dirLimit:" + dirLimit +
                        ",baseDirSize" + baseDirSize + ",baseDirLimit:" + baseDirLimit);
                CRDBManager.createDBManager().setIsNearLimit(dirMapName, false);
            }
        } else {
            CRErrorHelper.createHelper().saveErrorWithNative("还差1M到达设置的存储上限" +
                    "dirSize:" + dirSize + ",dirLimit:" + dirLimit +
                    ",baseDirSize" + baseDirSize + ",baseDirLimit:" + baseDirLimit);
            CRDBManager.createDBManager().setIsNearLimit(dirMapName, true);
        }

        // True only when a limit has actually been reached, not merely approached.
        return dirSize >= dirLimit || baseDirSize >= baseDirLimit;
    }

    private byte[] getHeadBytes(int logId, CRDataBean dataBean) {
        byte[] headerBytes = new byte[LEN_ID + LEN_SIZE];

        // The header is id then payload length, each big-endian, e.g. id 258 becomes 00 00 01 02.
        byte[] logBytes = int2Bytes(logId);
        byte[] sizeBytes = int2Bytes(dataBean.data.length);

        System.arraycopy(logBytes, 0, headerBytes, 0, LEN_ID);
        System.arraycopy(sizeBytes, 0, headerBytes, LEN_ID, LEN_SIZE);
        return headerBytes;
    }

    private static byte[] int2Bytes(int value) {
        byte[] src = new byte[4];
        src[0] = (byte) ((value >> 24) & 0xFF);
        src[1] = (byte) ((value >> 16) & 0xFF);
        src[2] = (byte) ((value >> 8) & 0xFF);
        src[3] = (byte) (value & 0xFF);
        return src;
    }

    private static int bytes2Int(byte[] src) {
        // Masking each byte with 0xFF stops sign extension, so bytes such as 0x80 add 128 rather
        // than a negative value.
        return ((src[0] & 0xFF) << 24) |
                ((src[1] & 0xFF) << 16) |
                ((src[2] & 0xFF) << 8) |
                (src[3] & 0xFF);
    }

}
