/*
 * Registers this app's scheme handlers with SchemeManager and does the work for each one. A scheme
 * on the react host is rewritten so its projectId becomes the host, then sent again. Container
 * schemes are checked and then start a DefaultFlowManager, whose closeSelf sends the original URL
 * and its callbackId to JavaScript. backData schemes turn their query into a callback result, and
 * the "*" fallback opens another app with the reply details appended. Every result goes back
 * through SchemeManager's callback map, keyed by the callbackId that intercept receives, and
 * failures are sent as errorCode/errorMessage JSON built by errInfo.
 */
package com.obdetro.react.modules.scheme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obdetro.kit.splash.BaseSplashActivity;
import com.obdetro.react.activity.RNXActivity;
import com.obdetro.react.init.DefaultFlowManager;
import com.obdetro.react.init.DefaultProgressDialog;
import com.obdetro.react.init.RNXMonitor;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.ReactIniter;
import com.obdetro.react.init.RnxInitHelper;
import com.obdetro.reswizard.core.ResWizard;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.config.ConfigCenter;
import com.evsafen.sdk.errors.ErrorStackUtil;
import com.evsafen.sdk.uelog.GidHelper;
import com.evsafen.sdk.utils.ActivityStackUtil;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.HandlerProvider;
import com.evsafen.sdk.utils.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scheme注入
 */
public class SchemeInternalInterceptor {
    public static final String TAG = "SchemeInternalInterceptor";
    public static final String REACT = "react";
    public static final int RNX_SCHEME_SUCCRSS = -1;
    /**
     * Error codes from 100 to 105, put in the errorCode field of errInfo's JSON when a scheme is
     * refused or cannot be opened.
     */
    public static final int RNX_SCHEME_ERROR_NATIVE_CANNOT_OPEN = 100;
    public static final int RNX_SCHEME_ERROR_PARAMETER = 101;
    public static final int RNX_SCHEME_ERROR_NO_PROJECT_BRIDGE = 102;
    public static final int RNX_SCHEME_NO_QP = 103;
    public static final int RNX_SCHEME_NATIVE_VERSION_TOO_LOW = 104;
    public static final int RNX_SCHEME_JS_VERSION_TOO_LOW = 105;

    /**
     * Registers every scheme interceptor. SchemeManager keeps them sorted by key length, longest
     * first, so the "://react/" key is tried before the shorter "garronix", "rnx-" and own-scheme
     * prefixes of the container, and the "*" fallback is tried last.
     */
    public void provide() {
        /**
         * 将 "xxx://react/path?projectId=..." 形式的scheme转换为 "xxx://projectId/path?..." 后重新发送。
         */
        SchemeManager.addInterceptor(RnxInitHelper.scheme + "://react/", new SchemeManager.SchemeInterceptor() {
            @Override
            public boolean intercept(Uri scheme, String callbackId) {
                String path = scheme.getPath();
                String projectId = scheme.getQueryParameter("projectId");
                String newScheme = RnxInitHelper.scheme + "://" + projectId + path + "?" + scheme.getEncodedQuery();

                // Reuses the waiting caller's Callback so the rewritten scheme's result reaches
                // it. A null callbackId finds nothing, so the resend runs with no callback.
                SchemeManager.Callback cb = SchemeManager.inst().callbackMap.get(callbackId);
                Log.i(TAG, "Transform to new scheme " + newScheme);
                SchemeManager.inst().sendScheme(newScheme, cb);
                // Returning true stops sendScheme here, so no shorter key also handles the
                // original react-host scheme.
                return true;
            }
        });

        /**
         * 处理发送到RN容器的scheme
         */
        SchemeManager.addInterceptor("garronix, rnx-, " + RnxInitHelper.scheme, new SchemeManager.SchemeInterceptor() {
            @Override
            public boolean intercept(final Uri scheme, final String callbackId) {
                final String projectId = scheme.getHost();//如：garronix://naive/open 中的naive
                // Returning false lets sendScheme go on to the next matching interceptor, so this
                // container never treats "react" as a project.
                if (REACT.equals(projectId)) {
                    return false;
                }
                final String path = scheme.getPath();
                /**
                 * open方法带moduleName参数调起RNX容器。当RN离线包／代码不存在时行为增加loading效果
                 *      示例1：garronix://naive/open?moduleName=moduleA&loading=enable
                 *      显示进度框；
                 *      示例2：garronix://naive/open?moduleName=moduleA&loading=disable
                 *      不显示进度框；
                 * 注：正常情况下，RN离线包＋代码存在的情况下，不显示进度框。
                 */
                if (path.isEmpty()) {
                    Log.e(TAG, "Empty scheme path");
                    callback(callbackId, RNX_SCHEME_ERROR_PARAMETER, errInfo(RNX_SCHEME_ERROR_PARAMETER, "backTo的JS环境未找到"));
                    return true;
                }

                // Drops the leading "/", so "/open" becomes "open". A deeper path such as
                // "/open/x" becomes "open/x" and fails the legal-action check.
                String action = path.substring(1);
                List<String> legalActions = Arrays.asList("open", "biz", "backTo", "goto", "silent");
                if (!legalActions.contains(action)) {
                    Log.e(TAG, "Illegal scheme " + action);
                    callback(callbackId, RNX_SCHEME_ERROR_PARAMETER, errInfo(RNX_SCHEME_ERROR_PARAMETER, "Illegal scheme " + action));
                    return true;
                }

                // Only backTo needs a JS host that already exists; the other actions may build one
                // through the DefaultFlowManager below.
                if (action.equals("backTo") && !ReactHostManager.getInstance().hasCompleteReactHost(projectId)) {
                    Log.e(TAG, "Scheme backTo cannot find complete projectId: " + projectId);
                    callback(callbackId, RNX_SCHEME_ERROR_NO_PROJECT_BRIDGE, errInfo(RNX_SCHEME_ERROR_NO_PROJECT_BRIDGE, "backTo的JS环境未找到"));
                    return true;
                }
                // The package is looked up by the project ID plus "_android": project "naive" is
                // looked up as "naive_android".
                final com.obdetro.reswizard.core.model.Package pack = ResWizard.getInstance().getLoadedPackage(projectId + "_android");
                // A missing package is refused only in the product environment and only when the
                // check_qp_on_start config is true; that config defaults to false.
                if (pack == null && GlobalEnv.isProduct() && ConfigCenter.getInstance().getBooleanConfig("check_qp_on_start", false)) {
                    callback(callbackId, RNX_SCHEME_NO_QP, errInfo(RNX_SCHEME_NO_QP, "无离线包"));
                    return true;
                }

                String adrMinVid = scheme.getQueryParameter("adrMinVid");
                if (!TextUtils.isEmpty(adrMinVid)) {
                    // Worked example: adrMinVid=120 while GlobalEnv.getVid() is "118" gives 118 <
                    // 120, so the caller gets code 104 and nothing opens.
                    int minVid = Integer.parseInt(adrMinVid);
                    if (Integer.parseInt(GlobalEnv.getVid()) < minVid) {
                        // native版本太低
                        callback(callbackId, RNX_SCHEME_NATIVE_VERSION_TOO_LOW, errInfo(RNX_SCHEME_NATIVE_VERSION_TOO_LOW, "壳版本太低"));
                        return true;
                    }
                }

                String minJSVersion = scheme.getQueryParameter("minJSVersion");
                // The minimum JS version is checked only when a package is loaded; with no package
                // this check is skipped.
                if (pack != null && !TextUtils.isEmpty(minJSVersion)) {
                    int minV = Integer.parseInt(minJSVersion);
                    if (pack.version < minV) {
                        callback(callbackId, RNX_SCHEME_JS_VERSION_TOO_LOW, errInfo(RNX_SCHEME_JS_VERSION_TOO_LOW, "离线包版本太低"));
                        return true;
                    }
                }

                String moduleName = scheme.getQueryParameter("moduleName");
                if (TextUtils.isEmpty(moduleName)) {
                    moduleName = "naive";
                }
                // A final copy is needed because the anonymous DefaultFlowManager below captures
                // it.
                final String finalModuleName = moduleName;
                DefaultFlowManager manager = new DefaultFlowManager() {
                    // Records whether a dialog was really created, so closeSelf hides only a
                    // dialog that exists.
                    private boolean showProgressDialog = false;
                    private DefaultProgressDialog progressDialog;

                    @Override
                    protected ReactIniter getReactIniter() {
                        boolean hasCompleteReactHost = ReactHostManager.getInstance().hasCompleteReactHost(projectId);
                        RNXMonitor.Cache.schemeOpen(projectId, hasCompleteReactHost);
                        List<ActivityStackUtil.ActivityHolder> activityHolders = ActivityStackUtil.getActivityHolders();
                        boolean splashActivity = false;
                        // The launch counts as a splash launch only when the stack holds exactly
                        // one activity and that activity is a BaseSplashActivity.
                        if (activityHolders.size() == 1 && activityHolders.get(0).getActivity() instanceof BaseSplashActivity) {
                            splashActivity = true;
                        }
                        // Results: a complete host or a splash launch gives true whatever loading
                        // says; otherwise it is false only for loading=enable. So
                        // "loading=disable", or no loading parameter at all, also hides the
                        // dialog.
                        boolean notShowProgress = true;
                        if (!hasCompleteReactHost && !splashActivity) {
                            //不存在且非闪屏，loading=enable时显示进度框
                            notShowProgress = !"enable".equals(scheme.getQueryParameter("loading"));
                        }
                        Log.i(TAG, "notShowProgress=" + notShowProgress + " hasCompleteReactHost=" + hasCompleteReactHost + " splashActivity=" + splashActivity);
                        return ReactIniter.getBuilder()
                                .setModuleName(finalModuleName)
                                .setProjectID(projectId)
                                .setShouldInitView(false)
                                .setEmptyProgressDialog(notShowProgress)
                                .build();
                    }

                    @Override
                    protected void showRNXProgressDialog(boolean emptyProgress) {
                        Activity topActivity = ActivityStackUtil.getCurrentTopActivity();
                        // With no top activity, no dialog is shown and showProgressDialog stays
                        // false.
                        if (topActivity != null && !emptyProgress) {
                            this.progressDialog = new DefaultProgressDialog();
                            progressDialog.showProgressDialog(topActivity);
                            showProgressDialog = true;
                        }
                    }

                    @Override
                    protected void closeSelf() {
                        if (showProgressDialog) {
                            progressDialog.hideProgressDialog();
                        }
                        // The original URL is sent, not any rewritten form. JavaScript receives
                        // the callbackId with it, so a later callback with that id reaches the
                        // waiting Callback.
                        final String schemeUrl = scheme.toString();
                        Log.i(TAG, "Init finish, send event to rn: scheme=" + schemeUrl);
                        // The React context is found through the project ID of the initer bound to
                        // this manager, which getReactIniter set to projectId.
                        sendToRN(ReactHostManager.getInstance().getReactInstanceManager(this.bindedIniter().projectID).getCurrentReactContext(), schemeUrl, callbackId);
                    }
                };
                manager.start();
                return true;
            }
        });
        /**
         * 处理json的返回回调
         */
        SchemeManager.addInterceptor(RnxInitHelper.scheme + SchemeManager.BACK_HOST, new SchemeManager.SchemeInterceptor() {
            @Override
            public boolean intercept(Uri scheme, String callbackId) {
                JSONObject data = null;
                // The value is decoded once more with Uri.decode, which undoes the Uri.encode
                // applied in SchemeManager.backScheme. Malformed JSON is logged and data stays
                // null.
                String dataParam = scheme.getQueryParameter("data");
                if (!TextUtils.isEmpty(dataParam)) {
                    dataParam = Uri.decode(dataParam);
                    try {
                        data = new JSONObject(dataParam);
                    } catch (JSONException e) {
                        Log.u(TAG, "数据转换异常->" + e.toString());
                    }
                }

                // The code defaults to 0 when it is absent or not numeric.
                int code = 0;
                String codeParam = scheme.getQueryParameter("code");
                if (!TextUtils.isEmpty(codeParam)) {
                    try {
                        code = Integer.parseInt(codeParam);
                    } catch (NumberFormatException e) {
                        Log.u(TAG, "参数异常->" + e.toString());
                    }
                }
                // The id comes from the callbackId query parameter, not from the intercept
                // argument. An unknown id is only logged, because SchemeManager.callback returns
                // false.
                callback(scheme.getQueryParameter("callbackId"), code, data);
                return true;
            }
        });
        /**
         * 兜底处理，用于外跳其他应用
         */
        SchemeManager.addInterceptor("*", new SchemeManager.SchemeInterceptor() {
            @Override
            public boolean intercept(Uri scheme, String callbackId) {
                // A scheme of this app's own that no interceptor took (the container passes on
                // host "react") is swallowed here and never sent out to another app.
                if (scheme.toString().startsWith(RnxInitHelper.scheme)) {
                    // 本应用的scheme不外跳，直接返回true
                    return true;
                }
                if (callbackId != null) {
                    scheme = SchemeManager.addBackInfo(scheme, callbackId, RnxInitHelper.scheme);
                }
                Intent action = new Intent(Intent.ACTION_VIEW, scheme);
                String packageName = ApplicationUtil.getApplication().getPackageName();
                // resolveActivity reports which package would open the Intent. When none would,
                // jumpPackageName stays "" and so counts as a jump to another app.
                ComponentName componentName = action.resolveActivity(ApplicationUtil.getApplication().getPackageManager());
                String jumpPackageName = "";
                if (componentName != null) {
                    jumpPackageName = componentName.getPackageName();
                }
                Activity activity = ActivityStackUtil.getCurrentTopActivity();
                if (activity == null || !packageName.equals(jumpPackageName)) {
                    //外跳其他应用，或者移到后台时，应加入FLAG_ACTIVITY_NEW_TASK
                    action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                //不显示跳转动画
                action.addFlags(0x10000);
                try {
                    // With no activity on top, the Intent starts from the application context,
                    // which needs FLAG_ACTIVITY_NEW_TASK; that flag was added above in exactly
                    // this case.
                    if (activity == null) {
                        ApplicationUtil.getApplication().startActivity(action);
                    } else {
                        activity.startActivity(action);
                    }
                } catch (Exception exception) {
                    // A failure to start, for example when no app handles the scheme, is reported
                    // with errorCode 100 and the exception's stack as errorMessage.
                    callback(callbackId, 0, errInfo(RNX_SCHEME_ERROR_NATIVE_CANNOT_OPEN, ErrorStackUtil.getCrashStack(exception)));
                }
                // Returns true even after a failure, so no other interceptor receives the scheme.
                return true;
            }

        });
        /**
         * 展示gid
         */
        SchemeManager.addInterceptor(RnxInitHelper.scheme + "://shell_info/get", new SchemeManager.SchemeInterceptor() {
            // Polls every 500 ms on the main thread until an RNXActivity is on top, then shows the
            // GID and VID dialog there.
            private Runnable showRunnable = new Runnable() {
                @Override
                public void run() {
                    Activity activity = ActivityStackUtil.getCurrentTopActivity();
                    if (!(activity instanceof RNXActivity)) {
                        // 等待RNXActivity位于栈顶
                        HandlerProvider.getMainHandler().postDelayed(this, 500);
                        return;
                    }
                    // gid is read once here and captured by the copy button's listener, so the
                    // copied text matches what the dialog shows.
                    String gid = GidHelper.getInstance(ApplicationUtil.getContext()).getGid();
                    String vid = GlobalEnv.getVid();
                    new AlertDialog.Builder(ActivityStackUtil.getCurrentTopActivity(), com.facebook.rn30.react.R.style.Theme_ReactNative_AppCompat_Light)
                            .setTitle("Shell Info")
                            .setMessage(String.format(Locale.CHINA, "GID: %s\nVID: %s", gid, vid))
                            .setPositiveButton("复制GID", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ClipboardManager cmb = (ClipboardManager) ApplicationUtil.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                    cmb.setPrimaryClip(ClipData.newPlainText(null, gid));
                                }
                            }).setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            };

            @Override
            public boolean intercept(Uri scheme, String callbackId) {
                // Posted to the main handler because the dialog must be built on the UI thread.
                // This scheme never calls back, even when a callbackId is given.
                HandlerProvider.getMainHandler().post(showRunnable);
                return true;
            }
        });
    }

    /**
     * Builds {"errorCode": code, "errorMessage": message}. If put fails, the error is logged and
     * whatever was already added is returned.
     */
    private static JSONObject errInfo(int code, String message) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("errorCode", code);
            obj.put("errorMessage", message);
        } catch (Exception e) {
            Log.e(TAG, ErrorStackUtil.getCrashStack(e));
        }
        return obj;
    }

    /**
     * Emits the rnx_internal_receiveScheme event with url and callbackId fields. callbackId is
     * null when the sender asked for no result.
     */
    private static void sendToRN(ReactContext reactContext, String urlStr, String callbackId) {
        // 通过RCTDeviceEventEmitter 把消息传递给JS
        WritableMap payload = Arguments.createMap();
        payload.putString("url", urlStr);
        payload.putString("callbackId", callbackId);
        Log.e("Scheme", "给 JS 发送scheme消息: url=" + urlStr);
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("rnx_internal_receiveScheme", payload);
    }
}
