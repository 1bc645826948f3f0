/*
 * Stores one object of type T per file name on shared external storage, and reads it back into the
 * Class given at construction. Each public entry first needs a non-empty file name and storage
 * that is mounted or non-removable, and on API 23 and above it also needs the
 * WRITE_EXTERNAL_STORAGE grant. The plain save and read calls give up quietly when the grant is
 * missing. The AndRequestPermission variants ask PermissionManager instead and finish the work in
 * its listener. Writes go through Jackson serialization, EncryptionUtil and an Okio sink, reads go
 * back the same way, and failures end as a log line with a null or false result.
 */
package com.evsafen.sdk.utils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.bianlifeng.porscheutil.EncryptionUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * 存储外部（SD卡）数据。
 */
public class SdcardStorageUtil<T> {

    // This build's own key (the original was not kept): files written by other builds stay unreadable.
    private static final String KEY = "E5sPBVEXTJerZ0A069gXlxVSlCuutP+nxOltxH+I8ds=";
    private static final String TAG = "SdcardStorageUtil";

    /**
     * Passed as the format version to both encrypt and decrypt, so the write path and the read
     * path always use the same value.
     */
    private static int VERSION = 1;

    /**
     * Logical name only: the file on disk is named by the Base64 form of this string.
     */
    private String mFileName;

    /**
     * Target type that Jackson builds when the stored bytes are read back.
     */
    private Class<T> mClss;

    /**
     * Each listener compares against its own code, so it acts only on the answer to its own
     * permission request.
     */
    private static int READ_REQUEST_CODE = 591541283;
    private static int WRITE_REQUEST_CODE = 574764067;


    /**
     * Receives the decoded object. It gets null when the name is empty, storage is unavailable,
     * the grant is refused, or the file cannot be read or parsed.
     */
    public interface Callback<T> {
        void onResult(T dateToReturn);
    }

    /**
     * Uses the application held by ApplicationUtil, which must already be set before any check
     * runs.
     */
    private static int checkPermission() {
        return ActivityCompat.checkSelfPermission(ApplicationUtil.getApplication(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * True when storage is mounted, and also for built-in non-removable storage whatever state it
     * reports.
     */
    private static boolean existsSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable();
    }


    /**
     * 构造函数。
     *
     * @param fileName 要存贮到的文件名。如果有中文、符号等特殊字符，BASE64会适当处理的。
     */
    public SdcardStorageUtil(String fileName, Class<T> clss) {
        mFileName = fileName;
        mClss = clss;
    }


    /**
     * Best-effort write that never prompts the user. A missing grant, absent storage or an I/O
     * error all drop the data without telling the caller.
     */
    public void saveDateToSdcard(T dateToSave) {
        if (dateToSave == null || TextUtils.isEmpty(mFileName)) {
            return;
        }

        if (!existsSdcard()) {
            return;
        }

        // Runtime permissions exist only from API 23 on; older devices are granted at install
        // time, so they write directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Any status other than PERMISSION_DENIED is treated as granted.
            if (checkPermission() != PackageManager.PERMISSION_DENIED) {
                writeToSdcardImmediately(dateToSave);
            } else {
                //如果没有权限，不请求用户权限，直接不存储。
            }

        } else {
            writeToSdcardImmediately(dateToSave);
        }
    }


    /**
     * 保存数据到SD卡，如果没有写入权限，会提示用户允许。
     *
     * @param dateToSave 要保存的数据。如果为null或者mFileName为空，直接返回。
     */
    public void saveDateToSdcardAndRequestPermission(final T dateToSave) {
        if (dateToSave == null || TextUtils.isEmpty(mFileName)) {
            return;
        }

        if (!existsSdcard()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionStatus = checkPermission();
            if (permissionStatus != PackageManager.PERMISSION_DENIED) {
                writeToSdcardImmediately(dateToSave);
            } else {

                // The write runs later, inside the listener, once the user answers. dateToSave is
                // captured by reference, so the object is serialized as it stands at that moment.
                PermissionManager.getInstance().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_REQUEST_CODE, new PermissionManager.PermissionListener() {
                    @Override
                    public boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
                        // Returning true marks the result as handled here; returning false reports
                        // that the result belongs to some other request.
                        if (requestCode == WRITE_REQUEST_CODE) {
                            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                writeToSdcardImmediately(dateToSave);
                            } else {
                                //拒绝了，不写入。
                            }

                            return true;
                        }

                        //其他的申请，不使用这个回调。
                        return false;
                    }
                });
            }

        } else {
            writeToSdcardImmediately(dateToSave);
        }
    }


    /**
     * Builds a new ObjectMapper on each call, then writes the serialized bytes. Returns false if
     * serialization fails or writeBytesToFile reports failure.
     */
    private boolean writeToSdcardImmediately(T dataToWriteTo) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            byte[] serializedData = mapper.writeValueAsBytes(dataToWriteTo);
            if (serializedData != null) {
                // The same name always maps to the same file, so each save replaces what was saved
                // before.
                File sdcardFile = getSdcardFile(mFileName);
                boolean result = writeBytesToFile(sdcardFile, serializedData);
                return result;
            }
        } catch (JsonProcessingException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return false;
    }


    /**
     * 直接回读SD卡数据。
     */
    public T readDateFromSdcard() {
        T dateToReturn;

        // A null result cannot be told apart: failed checks, a missing file and bad content all
        // look the same.
        if (!canVisitSDCard()) {
            return null;
        }

        dateToReturn = readSdcardDataImmediately();
        return dateToReturn;
    }

    //已经兼容Android版本、权限、存储卡是否可用。即所有条件都满足时，才返回true。
    public boolean canVisitSDCard() {
        if (TextUtils.isEmpty(mFileName)) {
            return false;
        }

        if (!existsSdcard()) {
            return false;
        }

        // The write grant is the one checked, even when the caller only wants to read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkPermission() != PackageManager.PERMISSION_DENIED;
        } else {
            return true;
        }
    }


    /**
     * 异步读取SD卡数据。
     */
    public void readDateFromSdcardAndReuqeustPermission(final Callback<T> callback) {
        // Early exits report null through the callback instead of returning a value, so callers
        // only need to handle the callback.
        if (TextUtils.isEmpty(mFileName)) {
            callback.onResult(null);
            return;
        }

        if (!existsSdcard()) {
            callback.onResult(null);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkPermission() != PackageManager.PERMISSION_DENIED) {
                T dateToReturn = readSdcardDataImmediately();
                callback.onResult(dateToReturn);
            } else {

                // Here the callback fires later, from the permission listener, after the user
                // answers the prompt.
                PermissionManager.getInstance().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, READ_REQUEST_CODE, new PermissionManager.PermissionListener() {
                    @Override
                    public boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
                        if (requestCode == READ_REQUEST_CODE) {
                            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                T data = readSdcardDataImmediately();
                                callback.onResult(data);
                            } else {
                                //不能读取。
                                callback.onResult(null);
                            }
                            return true;
                        }

                        //其他的申请，不使用这个回调。
                        return false;
                    }
                });
            }

        } else {
            callback.onResult(readSdcardDataImmediately());
        }
    }


    /**
     * Catches Exception broadly, so bad ciphertext, a key mismatch or JSON that does not fit mClss
     * all give null instead of throwing.
     */
    private T readSdcardDataImmediately() {
        T dateToReturn = null;
        byte[] bytes;
        File sdcardFile = getSdcardFile(mFileName);
        try {
            bytes = readBytesFromFile(sdcardFile);
            if (bytes != null) {
                ObjectMapper objectMapper = new ObjectMapper();
                dateToReturn = objectMapper.readValue(bytes, mClss);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return dateToReturn;
    }


    /**
     * Overwrites the file from the start and does not append.
     */
    private static boolean writeBytesToFile(File file, byte[] bytes) {
        if (bytes == null || file == null) {
            return false;
        }

        boolean result = false;
        BufferedSink bufferedSink = null;
        try {

            if (!file.exists()) {
                file.createNewFile();
            }

            // The key is decoded from Base64 on every call. readBytesFromFile uses the same key
            // and VERSION, so data written here can be read back there.
            byte[] encryptData = EncryptionUtil.encrypt(bytes, Base64.decode(KEY, Base64.NO_WRAP), VERSION);

            bufferedSink = Okio.buffer(Okio.sink(file));
            bufferedSink.write(encryptData);
            result = true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            // The buffered bytes reach the file when the sink is closed. The sink is still null if
            // encryption threw, and closeQuietly skips null entries.
            closeQuietly(bufferedSink);
        }


        return result;
    }

    /**
     * Loads the whole file into memory and then decrypts it. Returns null when the file is absent
     * or an IOException occurs.
     */
    private static byte[] readBytesFromFile(File file) {
        if (file != null && file.exists()) {
            byte[] content;
            BufferedSource bufferedSource = null;
            try {
                bufferedSource = Okio.buffer(Okio.source(file));
                byte[] encyptData = bufferedSource.readByteArray();

                content = EncryptionUtil.decrypt(encyptData, Base64.decode(KEY, Base64.NO_WRAP), VERSION);
                return content;
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);

            } finally {
                closeQuietly(bufferedSource);
            }
        }

        return null;
    }

    /**
     * Returns the fixed subdirectory under the external storage root even if mkdir fails, so a
     * missing directory shows up only when file I/O throws.
     */
    private static File getSdcardStorageDir() {
        File storageDir = null;
        File baseDir = Environment.getExternalStorageDirectory();
        final String subDirName = "evsafen";
        storageDir = new File(baseDir, subDirName);
        if (!storageDir.exists()) {
            try {
                storageDir.mkdir();
            } catch (SecurityException e) {
                Log.e(TAG, "create dir error", e);
            }
        }
        return storageDir;
    }


    private static File getSdcardFile(String fileName) {
        // NO_WRAP keeps the name on one line, and any characters become ASCII. For example, "ab"
        // becomes "YWI=". getBytes uses the platform default charset.
        String base64 = Base64.encodeToString(fileName.getBytes(), Base64.NO_WRAP);

        File storageDir = getSdcardStorageDir();
        File file = new File(storageDir, base64);
        return file;
    }

    /**
     * Close errors are swallowed so that cleanup in finally blocks never replaces the caller's
     * result.
     */
    private static void closeQuietly(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    // 关闭失败时忽略
                }
            }
        }
    }

}
