/*
 * Encrypts and decrypts strings with EncryptionUtil, using a key and version kept in the private
 * SharedPreferences file "reactk". String methods convert to bytes, call EncryptionUtil with the
 * stored key and version, and Base64 the result without line wraps. Empty input, a missing key or
 * a version of -1 gives "" instead of an exception. The key and version are fetched from
 * EncryptionUtil on first use and committed. Separate locks with a second read make concurrent
 * first callers share one stored value.
 */
package com.evsafen.sdk.encryption;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.bianlifeng.porscheutil.EncryptionUtil;

public class EncryptionHelper {

    public static final String SP_KEY = "reactk";
    private static final String KEY_ENCRYPTION_KEY = "key";
    public static final String KEY_ENCRYPTION_VERSION = "version";

    private static final String TAG = "EncryptionHelper";

    private SharedPreferences mKeySharedPreferences;

    private static EncryptionHelper sInstance;

    private static final Object LOCK_KEY = new Object();
    private static final Object LOCK_VERSION = new Object();

    private EncryptionHelper(Context context) {
        mKeySharedPreferences = context.getApplicationContext().getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);
    }

    /**
     * The context passed on the first call fixes the preferences for the process; later contexts
     * are ignored.
     */
    public static EncryptionHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (EncryptionHelper.class) {
                if (sInstance == null) {
                    sInstance = new EncryptionHelper(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns "" for null or empty data, and also when the byte-level step returns null or empty,
     * for example when the version is -1 or no key exists.
     */
    public String encrypt(String data, int version) {
        if (TextUtils.isEmpty(data)) {
            return "";
        }
        byte[] dataBytes = data.getBytes();
        dataBytes = encrypt(dataBytes, version);
        if (dataBytes == null || dataBytes.length == 0) {
            return "";
        } else {
            return Base64.encodeToString(dataBytes, Base64.NO_WRAP);
        }
    }

    public String encrypt(String data) {
        return encrypt(data, getVersion());
    }

    /**
     * getVersion(true) still yields the stored version. The lock on this instance only serializes
     * callers while the stored and library versions differ.
     */
    public String encryptWithLock(String data) {
        if (isVersionUpgraded()) {
            synchronized (this) {
                return encrypt(data, getVersion(true));
            }
        } else {
            return encrypt(data);
        }
    }

    /**
     * A malformed Base64 input throws inside the try, so it is logged and "" is returned.
     */
    public String decrypt(String data, int version) {
        if (TextUtils.isEmpty(data)) {
            return "";
        }
        try {
            byte[] dataBytes = Base64.decode(data, Base64.NO_WRAP);
            dataBytes = decrypt(dataBytes, version);
            if (dataBytes == null || dataBytes.length == 0) {
                return "";
            } else {
                return new String(dataBytes);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return "";
        }
    }

    public String decrypt(String data) {
        return decrypt(data, getVersion());
    }

    public String decryptWithLock(String data) {
        if (isVersionUpgraded()) {
            synchronized (this) {
                return decrypt(data, getVersion(true));
            }
        } else {
            return decrypt(data);
        }
    }

    /**
     * Encryption uses getKey(), which creates and stores a key if none exists. Decryption below
     * uses getKey(false), so it never generates a key and returns null instead.
     */
    private byte[] encrypt(byte[] data, int version) {
        if (data == null || data.length == 0 || version == -1) {
            return null;
        }
        byte[] key = getKey();
        if (key == null || key.length == 0) {
            return null;
        }
        return EncryptionUtil.encrypt(data, key, version);
    }

    private byte[] decrypt(byte[] data, int version) {
        if (data == null || data.length == 0 || version == -1) {
            return null;
        }
        byte[] key = getKey(false);
        if (key == null || key.length == 0) {
            return null;
        }
        return EncryptionUtil.decrypt(data, key, version);
    }

    public byte[] getKey() {
        return getKey(true);
    }

    /**
     * The first read is unlocked. Only when the key is empty and fetchIfNull is set does it
     * re-read under LOCK_KEY. If two threads both find no key, the first generates and commits
     * one, and the second, once inside the lock, reads and decodes that stored key. A generated
     * key that is null or empty is returned as is without being stored.
     */
    public byte[] getKey(boolean fetchIfNull) {
        try {
            String key = mKeySharedPreferences.getString(KEY_ENCRYPTION_KEY, null);
            if (TextUtils.isEmpty(key)) {
                if (fetchIfNull) {
                    synchronized (LOCK_KEY) {
                        key = mKeySharedPreferences.getString(KEY_ENCRYPTION_KEY, null);
                        if (TextUtils.isEmpty(key)) {
                            byte[] keyBytes = EncryptionUtil.getKey();
                            if (keyBytes != null && keyBytes.length > 0) {
                                SharedPreferences.Editor editor = mKeySharedPreferences.edit();
                                editor.putString(KEY_ENCRYPTION_KEY, Base64.encodeToString(keyBytes, Base64.NO_WRAP));
                                // commit() writes synchronously, so the key is persisted before
                                // the lock is released.
                                editor.commit();
                            }
                            return keyBytes;
                        } else {
                            return Base64.decode(key, Base64.NO_WRAP);
                        }
                    }
                } else {
                    return null;
                }
            } else {
                return Base64.decode(key, Base64.NO_WRAP);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    public int getVersion() {
        return getVersion(true);
    }

    /**
     * -1 marks an unset version. With fetchIfNull false it is returned so callers skip the work;
     * otherwise EncryptionUtil.getVersion() is stored under LOCK_VERSION using the same
     * double-check as the key.
     */
    public int getVersion(boolean fetchIfNull) {
        int version = mKeySharedPreferences.getInt(KEY_ENCRYPTION_VERSION, -1);
        if (version == -1) {
            if (!fetchIfNull) {
                return version;
            }
            synchronized (LOCK_VERSION) {
                version = mKeySharedPreferences.getInt(KEY_ENCRYPTION_VERSION, -1);
                if (version == -1) {
                    version = EncryptionUtil.getVersion();
                    SharedPreferences.Editor editor = mKeySharedPreferences.edit();
                    editor.putInt(KEY_ENCRYPTION_VERSION, version);
                    editor.commit();
                }
            }
        }
        return version;
    }

    /**
     * Both versions must be set and differ: stored 1 with library 2 gives true, while stored -1
     * gives false whatever the library reports.
     */
    public boolean isVersionUpgraded() {
        int version = mKeySharedPreferences.getInt(KEY_ENCRYPTION_VERSION, -1);
        int encryptionVersion = EncryptionUtil.getVersion();
        return version != -1 && encryptionVersion != -1 && version != encryptionVersion;
    }
}
