/*
 * Decides once, at init, which of three kinds of existing log data still need handling: the
 * evsafen.db shop data, the external "uelogs" files and the "ueLogs" shop directory, along with
 * that directory's id. Each flag defaults to true, is turned off when its data is absent, and is
 * persisted in the "uelogCompat" preferences so later launches skip the check. UELogHelper.init
 * must have run first, because init reads UELogHelper.ctx.
 */
package com.evsafen.sdk.uelog;

import android.content.Context;
import android.content.SharedPreferences;

import com.evsafen.sdk.cutandroll.CRDBManager;
import com.evsafen.sdk.cutandroll.CRDataManager;
import com.evsafen.sdk.cutandroll.CRErrorHelper;
import com.evsafen.sdk.cutandroll.CRFileSystem;
import com.evsafen.sdk.cutandroll.CRHelper;

import java.io.File;

public class UELogCompat {

    private static final String NEED_UPLOAD_JS_LOG = "needUploadJsLog";
    private static final String NEED_SHOP_LOG_ID = "needShopLogId";
    private static final String NEED_UPLOAD_SHOP_LOG = "needUploadShopLog";

    private static boolean init = false;

    private static boolean needUploadJsLog;
    private static boolean needShopLogId;
    private static boolean needUploadShopLog;

    private static int     shopLogId;

    private static SharedPreferences sp;

    private static boolean shopLogInit = false;

    public static void init(boolean newVersionInstall) {
        Context context = UELogHelper.ctx.context;
        sp = context.getSharedPreferences("uelogCompat", Context.MODE_PRIVATE);
        needShopLogId = sp.getBoolean(NEED_SHOP_LOG_ID, true);
        needUploadShopLog = sp.getBoolean(NEED_UPLOAD_SHOP_LOG, true);
        needUploadJsLog = sp.getBoolean(NEED_UPLOAD_JS_LOG, true);

        boolean doSet = false;

        if (needUploadShopLog) {
            File dbFile = context.getDatabasePath("evsafen.db");
            if (!dbFile.exists()) {
                doSet = true;
                // Without the database there is nothing for either shop flag, so both drop to
                // false.
                needShopLogId = needUploadShopLog = false;
            }
        }
        if (needUploadJsLog) {
            File dir = context.getExternalFilesDir(null);
            File logFile = new File(dir, "uelogs");
            // The flag turns off when the path is missing, is a plain file, or is a directory with
            // 0 entries.
            if (!logFile.exists() || logFile.isFile() || logFile.list().length ==0) {
                needUploadJsLog = false;
                doSet = true;
            }
        }
        // CRDataManager is initialised only when shop data may still be needed. shopLogInit
        // records this so that setCRErrorHelper does nothing otherwise.
        if (needUploadShopLog || needShopLogId) {
            CRDataManager.init(context);
            shopLogInit = true;
            if (needUploadShopLog) {
                File dir = CRFileSystem.createFileSystem(context).getDirFile("ueLogs");
                // A directory with one entry or fewer counts as nothing to upload.
                if (!dir.exists() || dir.isFile() || dir.list().length <= 1) {
                    needUploadShopLog = false;
                    doSet = true;
                }
            }
            if (needShopLogId) {
                // If this is not reached, getShopLogId returns 0, the field default.
                shopLogId = CRDBManager.createDBManager().getDirItemId("ueLogs");
            }
        }
        if (doSet) {
            updateSP();
        }
        init = true;
    }

    public static int getShopLogId() {
        return shopLogId;
    }

    /**
     * Persisting false means later inits no longer read the directory id.
     */
    public static void usedShopLogId() {
        if (!init) {
            return;
        }
        needShopLogId = false;
        updateSP();
    }

    public static void setCRErrorHelper(String crType, int dirSize) {
        if (!init) {
            return;
        }
        if (!shopLogInit) {
            return;
        }
        // An empty crType leaves the type unchanged. Anything other than STRIP or SIZE, compared
        // case-insensitively, throws IllegalArgumentException. A dirSize of 0 or less is ignored.
        if (!crType.isEmpty()) {
            CRErrorHelper errorHelper = CRErrorHelper.createHelper();
            if(crType.equalsIgnoreCase("STRIP")){
                errorHelper.setCrType(CRHelper.CRType.STRIP);
            } else if(crType.equalsIgnoreCase("SIZE")){
                errorHelper.setCrType(CRHelper.CRType.SIZE);
            }else{
               throw new IllegalArgumentException("BASE_LOG_CR_TYPE只支持'STRIP','SIZE'，当前传递为:'"+crType+"'");
            }
        }
        if (dirSize > 0) {
            CRErrorHelper.createHelper().setDirSize(dirSize);
        }
    }

    private static void updateSP() {
        sp.edit().putBoolean(NEED_SHOP_LOG_ID, needShopLogId).putBoolean(NEED_UPLOAD_JS_LOG, needUploadJsLog).putBoolean(NEED_UPLOAD_SHOP_LOG, needUploadShopLog).apply();
    }
}
