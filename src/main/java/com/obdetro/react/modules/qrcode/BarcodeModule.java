/*
 * A React native module, "RNXBarcodeManager", that wraps the bcmodule native library: storing
 * content in a private work directory, producing a numeric barcode from a salt and the server
 * time, and reading stored content back. The library is loaded once through checkOrLoad. The
 * constructor queues a load when idle, and each bridge method also calls checkOrLoad before any
 * native call. The latch makes the first caller perform the load while concurrent callers wait for
 * it. Results return through the Promise; failures are logged through UELogHelper, and errors from
 * barcode generation are mapped to numeric codes.
 */
package com.obdetro.react.modules.qrcode;

import android.text.TextUtils;
import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.uelog.ServerTimeHolder;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Log;
import com.evsafen.standardwormpex.initutils.QUtil;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BarcodeModule extends ReactContextBaseJavaModule {

    public static final String BARCODE_TAG = "BarcodeModule";
    public static final String BARCODE_TIME = "BarCodeGenConsumingTime";

    private static final String BARCODE_DEFAULT_ERROR_CODE = "-50001";

    private static final String BARCODE_NULL_POINTER_ERROR_CODE = "-50002";

    private static final String BARCODE_TOO_LONG_ERROR_CODE = "-50003";

    /**
     * Counts down from 2. At 2 nobody has started loading, at 1 a load is in progress, and at 0
     * loading has finished, whether it worked or not.
     */
    public final CountDownLatch latch = new CountDownLatch(2);

    private File workDir;


    public BarcodeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        workDir = getWorkDir();
        QUtil.shadowIdle(new Runnable() {
            @Override
            public void run() {
                checkOrLoad();
            }
        }, "LoadBarCode");

    }

    /**
     * The count is read and, if it is 2, decremented inside one lock, so exactly one caller sees 2
     * and performs the load.
     */
    private void checkOrLoad() {
        long count;
        synchronized (latch) {
            count = latch.getCount();
            if (count == 2) {
                latch.countDown();
            }
        }
        if (count == 0L) {
            return;
        }
        // A concurrent caller blocks here until the loader counts down to 0. If the wait is
        // interrupted, it returns before the load has finished.
        if (count == 1L) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }
        QUtil.traceBegin("bcmoduleLoadSo");
        try {
            System.loadLibrary("bcmodule");
        } catch (Throwable e) {
            try {
                Log.e(BARCODE_TAG, ErrorStackUtil.getCrashStack(e));
            } finally {
                latch.countDown();
                QUtil.traceEnd();
            }
            return;
        }
        latch.countDown();
        QUtil.traceEnd();
    }

    @Override
    public String getName() {
        return "RNXBarcodeManager";
    }

    public File getWorkDir() {
        if (workDir == null) {
            // Mode 0 is Context.MODE_PRIVATE. The directory is cached in the field after the first
            // lookup.
            workDir = getReactApplicationContext().getDir("token_dir", 0);
        }
        // The directory is recreated if it was deleted after being cached.
        if (!workDir.exists()) {
            workDir.mkdirs();
        }
        return workDir;
    }

    /**
     * Null and empty strings return false. "0123" is true and "-5" is false. Character.isDigit
     * also accepts non-ASCII Unicode digits.
     */
    private boolean isAllDigit(String str) {
        if (str != null) {
            if (str.length() > 0) {
                for (int i = 0; i < str.length(); i++) {
                    if (!Character.isDigit(str.charAt(i))) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    @ReactMethod
    public void genBarcode(String salt, Promise promise) {
        checkOrLoad();
        // Server time in milliseconds is converted to whole seconds, then narrowed to int for the
        // native call.
        int serverTime = (int) (ServerTimeHolder.getServerTime() / 1000);
        long start = System.currentTimeMillis();
        String result = genBarcode(salt, getWorkDir().getAbsolutePath(), serverTime);
        long end = System.currentTimeMillis();
        String usedTime = (end - start) + "ms";
        // A good result is non-empty and all digits. Anything else is rejected with a code: null
        // gives -50002; 512 or more characters gives -50003; otherwise the first signed integer in
        // the text is used, so "err-12" gives "-12". An empty result contains no number and
        // therefore falls back to -50001.
        if (result == null || result.length() == 0 || !isAllDigit(result)) {
            String errorMsg;
            String errorCode;
            if (result == null) {
                errorCode = BARCODE_NULL_POINTER_ERROR_CODE;
                errorMsg = "gen return null";
            } else if (result.length() >= 512) {
                errorCode = BARCODE_TOO_LONG_ERROR_CODE;
                errorMsg = "gen return too large";
            } else {
                errorCode = getNumber(result);
                if (TextUtils.isEmpty(errorCode)) {
                    errorCode = BARCODE_DEFAULT_ERROR_CODE;
                }
                errorMsg = "gen result:" + errorCode;
            }
            UELogHelper.getInstance(ApplicationUtil.getApplication()).saveLog(BARCODE_TAG, "fail,time:" + serverTime + ", msg:" + errorMsg);
            UELogHelper.getInstance(ApplicationUtil.getApplication()).saveLog(BARCODE_TIME, "fail:" + usedTime);
            Log.i("Barcode", "fail cost time:" + usedTime);
            promise.reject(errorCode, errorMsg);
            return;
        }
        UELogHelper.getInstance(ApplicationUtil.getApplication()).saveLog(BARCODE_TAG, "success, time:" + serverTime + ", barcode:" + result);
        UELogHelper.getInstance(ApplicationUtil.getApplication()).saveLog(BARCODE_TIME, "success:" + usedTime);
        Log.i("Barcode", "success cost time:" + usedTime);
        promise.resolve(result);
    }

    /**
     * Returns the first run of digits, together with an optional leading minus sign: "a -3 b 7"
     * gives "-3". If there is none, it returns "".
     */
    public String getNumber(String value) {
        String regEx = "-?\\d+";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(value);
        if (m.find()) {
            return m.group(0);
        }
        return "";
    }


    @ReactMethod
    public void saveContent(String content, Promise promise) {
        checkOrLoad();
        byte[] bytes = new byte[0];
        // The literal "delete" is sent as its own bytes, in the platform default charset. Any
        // other input is Base64-decoded, and a decode failure leaves an empty array that is still
        // passed to the native save.
        if ("delete".equals(content)) {
            bytes = content.getBytes();
        } else {
            try {
                bytes = Base64.decode(content, Base64.DEFAULT);
            } catch (Exception e) {

            }
        }
        if (saveContent(bytes, getWorkDir().getAbsolutePath())) {
            promise.resolve("succ");
        } else {
            UELogHelper.getInstance(ApplicationUtil.getApplication()).saveLog(BARCODE_TAG, "save fail");
            promise.reject("fail", "save fail");
        }
    }

    @ReactMethod
    public void getContent(String uid, String salt, Promise promise) {
        checkOrLoad();
        // The uid must be non-empty and all digits before the native read runs. Null is rejected
        // as empty.
        if (TextUtils.isEmpty(uid)) {
            promise.reject("fail", "uid is empty");
            return;
        }
        if (!isAllDigit(uid)) {
            promise.reject("fail", "uid not all digit..");
            return;
        }
        byte[] content = getContent(getWorkDir().getAbsolutePath(), uid, salt);
        if (content == null || content.length <= 0) {
            UELogHelper.getInstance(ApplicationUtil.getApplication()).saveLog(BARCODE_TAG, "get fail");
            promise.reject("fail", "get fail");
        } else {
            // Base64.DEFAULT output includes line breaks, so the JavaScript side receives wrapped
            // Base64 text.
            promise.resolve(Base64.encodeToString(content, Base64.DEFAULT));
        }
    }

    /**
     * Implemented in bcmodule. Every caller here runs checkOrLoad first, so the load has been
     * attempted before any native call.
     */
    public static native boolean saveContent(byte[] content, String workDir);

    public static native String genBarcode(String salt, String workDir, int timeS);

    public static native byte[] getContent(String workDir, String uid, String salt);
}
