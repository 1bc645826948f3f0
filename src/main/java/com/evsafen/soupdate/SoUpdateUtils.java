/*
 * Keeps a native library current by downloading newer versions and deciding at startup whether to
 * load the downloaded copy. checkAndUpdate picks the version to report and asks UpdateChecker for
 * remote info. checkAndDownload then fetches a newer file through FileDownloader and records its
 * vid and checksum with updateLocalInfo. tryLoadSoFromFile reads that record through getLocalInfo
 * and loads the file only when it passes the version and MD5 checks. The record is kept as
 * encrypted JSON in the default shared preferences.
 */
package com.evsafen.soupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.sdk.encryption.EncryptionHelper;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Log;
import com.evsafen.sdk.utils.MD5Util;
import com.evsafen.sdk.utils.ObjectMapperProvider;
import com.evsafen.soupdate.model.LocalSoUpdateInfo;
import com.evsafen.soupdate.model.SoUpdateParam;
import com.evsafen.soupdate.model.SoUpdateResult;

import java.io.File;
import java.io.IOException;

public class SoUpdateUtils {
	public static final String	SO_FILE_NAME		= "so_file.so";
    public static final String LOG_TAG = "so_update_info";
    private static final int INNER_SO_VID = 8010033;
    /**
     * JSON of the record for the library chosen by tryLoadSoFromFile; null until that method has
     * run.
     */
    private static String loadedSoInfo;
	
	public static void checkAndUpdate(final Context context){
    	Log.i(LOG_TAG, "start check so update");
		LocalSoUpdateInfo localInfo = getLocalInfo(context);
    	Log.i(LOG_TAG,"local info:"+JsonUtils.toJsonString(localInfo));
    	
    	SoUpdateParam param = null;
    	Log.d(LOG_TAG,"INNER_SO_VID:"+INNER_SO_VID);
    	// The stored version counts only if its file exists and matches the stored checksum. For
    	// example, a stored vid of 8010040 with a matching file gives a param vid of 8010040,
    	// while a stored vid of 8010020 gives 8010033, because INNER_SO_VID is at least as high.
    	boolean innerSoHigher = (localInfo == null || !checkLocalFile(context,localInfo) || INNER_SO_VID >= localInfo.vid);
    	Log.d(LOG_TAG,"innerSoHigher:"+innerSoHigher);
    	if (innerSoHigher) {
    		param = new SoUpdateParam(INNER_SO_VID);
		}else {
			param = new SoUpdateParam(localInfo.vid);
		}

    	final SoUpdateParam param2 = param;
    	
    	Log.i(LOG_TAG,"start check param:"+JsonUtils.toJsonString(param));
    	new UpdateChecker().checkUpdate(param, new UpdateChecker.UpdateCallback() {
    		
    		@Override
    		public void onSuccess(SoUpdateResult.SoInfo result) {
    			Log.i(LOG_TAG, "checkUpdate onSuccess "+JsonUtils.toJsonString(result));
    			checkAndDownload(context, result, param2);
    		}
    		
    		@Override
    		public void onFailure(SoUpdateResult errorResult) {
    			Log.i(LOG_TAG, "checkUpdate onFailure");
    		}
    	});
    }
    /**
     * Returns false when the file is absent; otherwise returns MD5Util.checkMD5 of the file
     * against the stored checksum.
     */
    private static boolean checkLocalFile(Context context,LocalSoUpdateInfo info) {
    	File file = new File(context.getFilesDir(), SO_FILE_NAME);
    	if (file.exists()) {
    		return MD5Util.checkMD5(info.checksum, file);
		}
    	return false;
    }
    /**
     * @return true if the downloaded so file was loaded
     */
	public static boolean tryLoadSoFromFile(Context context) {
		Log.i(LOG_TAG, "load so start" );
		boolean result = false;
		LocalSoUpdateInfo info = getLocalInfo(context);
		// The stored vid must be strictly greater than INNER_SO_VID, so a stored 8010033 is never
		// loaded from file.
		if (info != null && info.vid > INNER_SO_VID && !TextUtils.isEmpty(info.checksum)) {//检查本地缓存的信息 以及文件是否可用
			File file = new File(context.getFilesDir(), SO_FILE_NAME);
			if (file.exists()) {
				if (MD5Util.checkMD5(info.checksum, file) ) {
					// Loads the library into the process by absolute path; an UnsatisfiedLinkError
					// from it propagates to the caller.
					System.load(file.getAbsolutePath());
					result = true;
					loadedSoInfo = JsonUtils.toJsonString(info);
					Log.i(LOG_TAG, "loadSo new so: " +loadedSoInfo);
					UELogHelper.getInstance(context).saveLog(LOG_TAG,"load so:"+loadedSoInfo );
				}
			}
		}
		// When nothing was loaded from file, loadedSoInfo describes INNER_SO_VID with an empty
		// checksum.
		if (!result) {
			LocalSoUpdateInfo oldInfo = new LocalSoUpdateInfo();
			oldInfo.vid = INNER_SO_VID;
			oldInfo.checksum = "";
			loadedSoInfo = JsonUtils.toJsonString(oldInfo); 
		}
		return result;
	}
    
    private static void checkAndDownload(final Context context, final SoUpdateResult.SoInfo result, final SoUpdateParam param) {
		if(result == null){
			return;
		}
		// The remote vid is compared with the version reported by checkAndUpdate, not with the
		// stored record. With a param vid of 8010033, a remote vid of 8010034 starts a download
		// and 8010033 does not.
		if (result.vid > param.vid ) {//当前缓存的本地版本低于远端
			if (!TextUtils.isEmpty(result.updateUrl)) {
				Log.i(LOG_TAG, "start download "+ result.updateUrl);
				 // The new file replaces SO_FILE_NAME before its record is saved. Until
				 // onDownloadSuccess runs, the stored checksum belongs to the previous file, so
				 // checkLocalFile and tryLoadSoFromFile reject the new one.
				 new FileDownloader(ApplicationUtil.getApplication()).download(result.updateUrl, SO_FILE_NAME, new FileDownloader.DownloadNotifier() {
					@Override
					public void onDownloadSuccess(File file) {
						Log.i(LOG_TAG, "onDownloadSuccess "+ file.getPath());
						LocalSoUpdateInfo info = new LocalSoUpdateInfo();
						info.checksum = result.checksum;
						info.vid = result.vid;
						updateLocalInfo(context, info);
					}
				});
			}
			
		}
	}
    /**
     * Serializes the record to JSON, encrypts it with EncryptionHelper and stores it under
     * LocalSoUpdateInfoKey. If serialization fails, the error is logged and the old record is left
     * in place.
     */
    private static void updateLocalInfo(Context context,LocalSoUpdateInfo info) {
    	if (info == null) {
    		return;
    	}
    	String content;
    	try {
    		ObjectMapper mapper = ObjectMapperProvider.getObjectMapper();
    		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
    		content = mapper.writeValueAsString(info);
    		edit.putString("LocalSoUpdateInfoKey", EncryptionHelper.getInstance(context).encrypt(content));
    		edit.apply();
    		Log.i(LOG_TAG, "updateLocalInfo " + JsonUtils.toJsonString(info));
    	} catch (JsonProcessingException e) {
    		Log.e("", "", e);
    	}
    }
    /**
     * Returns null when nothing is stored or when decrypting or parsing throws an IOException.
     * Callers read null as having no downloaded version.
     */
    private static LocalSoUpdateInfo getLocalInfo(Context context) {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    	String content = sp.getString("LocalSoUpdateInfoKey", "");
    	if (TextUtils.isEmpty(content)) {
    		return null;
    	}
    	ObjectMapper mapper = ObjectMapperProvider.getObjectMapper();
    	try {
    		String decrypt = EncryptionHelper.getInstance(context).decrypt(content);
    		LocalSoUpdateInfo info = mapper.readValue(decrypt, LocalSoUpdateInfo.class);
    		return info;
    	} catch (IOException e) {
    		Log.e(LOG_TAG, "IOException", e);
    	}
    	return null;
    }

    public static String getLoadedSoInfo() {
        return loadedSoInfo;
    }
}
