/*
 * Holds the process-wide gid in the static sGid. It is loaded from an encrypted file in the app's
 * external files directory or from a copy kept by SdcardStorageUtil, and saved back to both.
 * Writes to sGid under sLock only fill it while it is empty, except in saveGid, which always
 * overwrites it. Callers can read it synchronously, receive it by callback after a possible
 * permission request, or queue a callback in sCallbackList. That list is served and then dropped
 * by the first saveGid.
 */
package com.evsafen.sdk.uelog;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evsafen.sdk.SdkInitHelper;
import com.evsafen.sdk.encryption.EncryptionHelper;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.SdcardStorageUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class GidHelper {

    private static final String TAG = "GidHelper";
    /**
     * Shared by every caller; volatile so that reads outside sLock see the latest value. A null or
     * empty value means no gid is known yet.
     */
    private static volatile String sGid;
    private static GidHelper sInstance;
    private static final byte[] sLock = new byte[1];
    private Context mContext;
    /**
     * Public and read by DeviceInfoHelper. It becomes null after the first saveGid, and its null
     * state is then used as the "already saved" signal.
     */
    public static List<Callback> sCallbackList = new ArrayList<Callback>(5);
    private SdcardStorageUtil<String> mSdcardStorageUtil;

    public interface Callback {
        void onResult(String gid);
    }

    private GidHelper(Context context) {
        mSdcardStorageUtil = new SdcardStorageUtil<>("gid", String.class);
        mContext = context;
    }

    /**
     * Stores the application context, so the singleton does not hold on to whatever shorter-lived
     * context the first caller passed.
     */
    public static GidHelper getInstance(Context context) {
        if (null == sInstance) {
            synchronized (GidHelper.class) {
                if (null == sInstance) {
                    sInstance = new GidHelper(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns only the cached value, with no file access, so it may be null before any load or
     * save.
     */
    public static String getLocalGid() {
        return sGid;
    }

    /**
     * Checks sources in order: the cache, then the app file, then the sdcard copy. The first
     * non-empty one fills the cache. It never requests permission and returns the empty cache when
     * all three are empty.
     */
    public String getGid() {
        if (!TextUtils.isEmpty(sGid)) {
            return sGid;
        }
        String tempGid = getAppGid();
        if (TextUtils.isEmpty(tempGid)) {
            tempGid = mSdcardStorageUtil.readDateFromSdcard();
        }

        if (TextUtils.isEmpty(tempGid)) {
            return sGid;
        }

        // The check is repeated under the lock, so a gid set meanwhile by saveGid is kept rather
        // than replaced by the file copy.
        synchronized (sLock) {
            if (TextUtils.isEmpty(sGid)) {
                sGid = tempGid;
            }
        }

        return sGid;
    }

    /**
     * The callback may run at once on the caller's thread, or later from SdcardStorageUtil.
     * sJSRequestPermission decides between a plain sdcard read and a read that may first request
     * permission.
     */
    public void getGid(final Callback callback) {
        if (!TextUtils.isEmpty(sGid)) {
            callback.onResult(sGid);
            return;
        }
        String tempGid = getAppGid();
        synchronized (sLock) {
            if (TextUtils.isEmpty(sGid)) {
                // An empty app-file value leaves sGid empty, so the branch below still falls
                // through to the sdcard copy.
                sGid = tempGid;
            }
        }
        if (TextUtils.isEmpty(sGid)) {
            if (SdkInitHelper.sJSRequestPermission) {
                String gid = mSdcardStorageUtil.readDateFromSdcard();
                synchronized (sLock) {
                    if (!TextUtils.isEmpty(gid)
                            && TextUtils.isEmpty(sGid)) {
                        sGid = gid;
                    }
                }
                callback.onResult(sGid);
            } else {
                mSdcardStorageUtil.readDateFromSdcardAndReuqeustPermission(new SdcardStorageUtil.Callback<String>() {
                    @Override
                    public void onResult(String gid) {
                        synchronized (sLock) {
                            if (TextUtils.isEmpty(sGid)
                                    && !TextUtils.isEmpty(gid)) {
                                sGid = gid;
                            }
                        }
                        callback.onResult(sGid);
                    }
                });
            }
        } else {
            callback.onResult(sGid);
            return;
        }
    }

    /**
     * Tests for null rather than empty, so an empty cached string is delivered as it is. Under the
     * lock, saveGid sets sGid before it drops the list, so a callback queued here is served by
     * that save.
     */
    public void getGidAsync(Callback callback) {
        if (null != sGid) {
            callback.onResult(sGid);
            return;
        }
        synchronized (sLock) {
            if (null == sGid) {
                sCallbackList.add(callback);
            } else {
                callback.onResult(sGid);
            }
        }
    }

    /**
     * Empty gids are rejected. Queued callbacks run while sLock is held, and the sdcard copy is
     * written only when sJSRequestPermission is false. The return value reflects only the app-file
     * write.
     */
    public boolean saveGid(String gid) {
        if (TextUtils.isEmpty(gid)) {
            return false;
        }
        synchronized (sLock) {
            sGid = gid;
            if (null != sCallbackList) {
                for (Callback c : sCallbackList) {
                    c.onResult(sGid);
                }
                sCallbackList = null;
            }
        }

        if (!SdkInitHelper.sJSRequestPermission) {
            mSdcardStorageUtil.saveDateToSdcardAndRequestPermission(gid);
        }
        return saveAppGid(gid);
    }

    /**
     * Copies one way only: a non-empty app-file gid that differs from the sdcard copy overwrites
     * it, and the sdcard value never updates the app file.
     */
    public void synchronousGidInBackground() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                String appGid = getAppGid();
                String sdcardGid = mSdcardStorageUtil.readDateFromSdcard();
                if (!(TextUtils.isEmpty(appGid) || appGid.equals(sdcardGid))) {
                    mSdcardStorageUtil.saveDateToSdcard(appGid);
                }
                return null;
            }
        }.execute();
    }

    private String getAppGid() {
        String fromFileGid = readGidFromFile(getStorageFile());
        Log.d(TAG, "from local get gid:" + fromFileGid);
        return fromFileGid;
    }

    private boolean saveAppGid(String gid) {
        return saveGidToFile(getStorageFile(), gid);
    }

    private void saveSdcardGid(String gid) {
        mSdcardStorageUtil.saveDateToSdcardAndRequestPermission(gid);
    }

    /**
     * Returns "" for an empty or missing file or a read error, and otherwise whatever
     * EncryptionHelper.decrypt yields.
     */
    private String readGidFromFile(File file) {
        BufferedSource bufferedSource = null;

        try {
            bufferedSource = Okio.buffer(Okio.source(file));
            String text = bufferedSource.readUtf8();
            if (TextUtils.isEmpty(text)) {
                return "";
            }
            return EncryptionHelper.getInstance(mContext).decrypt(text);
        } catch (FileNotFoundException fe) {
            Log.e(TAG, "file not found", fe);
            return "";
        } catch (IOException e) {
            Log.e(TAG, "exception", e);
            return "";
        } finally {
            closeQuietly(bufferedSource);
        }
    }

    /**
     * Encrypts first and writes nothing when the ciphertext is empty. Okio.sink replaces any
     * previous file content.
     */
    private boolean saveGidToFile(File file, String gid) {
        String encyptyGid = EncryptionHelper.getInstance(mContext).encrypt(gid);
        if (TextUtils.isEmpty(encyptyGid)) {
            return false;
        }

        BufferedSink bufferedSink = null;

        try {
            bufferedSink = Okio.buffer(Okio.sink(file));
            bufferedSink.writeUtf8(encyptyGid);
        } catch (FileNotFoundException fe) {
            Log.e(TAG, "file not found", fe);
            return false;
        } catch (IOException e) {
            Log.e(TAG, "exception", e);
            return false;
        } finally {
            closeQuietly(bufferedSink);
        }
        return true;
    }

    /**
     * Creates an empty "gid" file when it is absent, so a gid that was never saved reads as empty
     * text and returns "".
     */
    private File getStorageFile() {
        File rootDir = mContext.getExternalFilesDir(null);
        File file = new File(rootDir, "gid");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "create file error", e);
            }
        }
        return file;
    }

    /**
     * Skips null entries and ignores IOException on close, so the callers' finally blocks never
     * throw.
     */
    private static void closeQuietly(Closeable... closeables) {
        if (null == closeables) {
            return;
        }

        for (Closeable closeable : closeables) {
            if (null == closeable) {
                continue;
            }

            try {
                closeable.close();
            } catch (IOException ioe) {
                // do nothing
            }
        }
    }
}
