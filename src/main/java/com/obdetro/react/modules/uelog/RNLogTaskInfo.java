/*
 * Wraps a JSON log payload from the JS side, together with the React context it came from, as a
 * log task. When the task runs, sendSpecialLog parses the payload and adds a package_info object
 * holding the project id and, if the package is found, the version of "<projectId>_android". It
 * also tags the JSON with the project id under LOCAL_KEY and passes it to UELogHelper.saveLog. It
 * then stores a local copy through saveLocalLog and prints a console line. The three constructors
 * differ only in how they forward their arguments to the LogTaskInfo base.
 */
package com.obdetro.react.modules.uelog;

import com.facebook.react.bridge.ReactContext;
import com.obdetro.reswizard.core.ResWizard;
import com.evsafen.sdk.tool.LogTaskInfo;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

public class RNLogTaskInfo extends LogTaskInfo {
    /**
     * Key under which sendSpecialLog stores the project id inside the outgoing JSON.
     */
    public static final String LOCAL_KEY = "_local_tag";
    /**
     * Holds JSON text, not a ReadableMap; when it is null, sendSpecialLog saves nothing at all.
     */
    public String readableMap;
    public ReactContext reactContext;

    //yyyy-MM-dd HH:mm:ss.SSS
    private static SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);

    public String getReadableMap() {
        return readableMap;
    }

    public void setReadableMap(String readableMap) {
        this.readableMap = readableMap;
    }

    public RNLogTaskInfo(long time, String level, String targetClass, String content, String readableMap, ReactContext context) {
        super(time, level, targetClass, content);
        this.readableMap = readableMap;
        this.reactContext = context;
    }

    /**
     * The int comes before the context here, and tag, format and i go to the base in that order.
     */
    public RNLogTaskInfo(long time, String level, String tag, String format, String readableMap, ReactContext context, int i) {
        super(time, level, tag, format, i);
        this.readableMap = readableMap;
        this.reactContext = context;
    }

    /**
     * Same fields as above, but the int is placed before the context, which tells the overloads
     * apart; the base gets the int before the format.
     */
    public RNLogTaskInfo(long time, String level, String tag, String format, String readableMap, int i, ReactContext context) {
        super(time, level, tag, i, format);
        this.readableMap = readableMap;
        this.reactContext = context;
    }

    @Override
    public void sendSpecialLog() {
        try {
            JSONObject json;
            // A null payload returns early, so neither the remote save nor the local save happens.
            if (readableMap != null) {
                json = new JSONObject(this.readableMap);
            } else {
                return;
            }
            JSONObject package_json = new JSONObject();
            //packageId
            String packageId = reactContext.getProjectId();
            package_json.put("project_id", packageId);
            //version
            com.obdetro.reswizard.core.model.Package pkg = ResWizard.getInstance().getPackageInfo(packageId
                    + "_android");
            if (pkg != null) {
                package_json.put("version", pkg.version);
            }
            json.put("package_info", package_json);
            //tag
            json.put(LOCAL_KEY, packageId);
            // The enriched JSON is saved first, then the untouched payload string is stored
            // locally.
            UELogHelper.getInstance().saveLog(json);
            saveLocalLog();

            Log.i("pkg: " + ApplicationUtil.getApplication().getPackageName() + " \\ " + getLogTag(), logContent + " " + readableMap);
        } catch (Exception e) {
            Log.e("RNLogTaskInfo", "Exception: " + e.getMessage());
        }
    }

    @Override
    public void saveLocalLog() {
        //tag
        UELogHelper.getInstance()
                .saveLocal(level, reactContext.getProjectId(), readableMap);
    }
}
