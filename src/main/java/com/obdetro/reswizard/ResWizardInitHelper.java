/*
 * Sets up the ResWizard resource-package engine when the application is created, with the work
 * handed to QUtil.shadowRun under TAG. The task collects bundled .qp assets and fills ResSettings
 * with pid, vid, gid, the update switch and the update URL. It then initialises the ResWizard
 * singleton. After that, in product builds, it registers the QP event names with RxBus, and it
 * swaps the global OkHttpClient for one carrying ResourceWizardInterceptor. The static flags are
 * read inside the task, so they must be set before it runs.
 */
package com.obdetro.reswizard;

import android.app.Application;
import android.content.res.AssetManager;

import com.obdetro.reswizard.core.QPLog;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.okhttp.ResourceWizardInterceptor;
import com.obdetro.reswizard.rxevent.EventConst;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.okhttp3.OkHttpClientFactory;
import com.evsafen.sdk.rxbus.RxBus;
import com.evsafen.sdk.uelog.GidHelper;
import com.evsafen.sdk.utils.OkHttpClientProvider;
import com.evsafen.standardwormpex.application.OnApplicationCreate;
import com.evsafen.standardwormpex.initutils.QUtil;

import java.io.IOException;

import okhttp3.OkHttpClient;

/**
 * 初始化QPKg
 * 
 */
public class ResWizardInitHelper {
    public static final String TAG = "ResWizardInitHelper";

    public static boolean sAutoUpdate; // 是否按续更新QPKg
    public static boolean sUseBetaServerHost; // 是否使用测试服务器下载QPKg

    @OnApplicationCreate
    public static void init(final Application application) {
        QUtil.shadowRun(new Runnable() {
            @Override
            public void run() {
                ResWizard.ResSettings resSettings = new ResWizard.ResSettings();
                AssetManager am = application.getAssets();
                String[] fns = null;
                try {
                    // Only root-level asset names ending in ".qp" are registered; an IOException
                    // is swallowed, so initialisation continues with no asset resources.
                    fns = am.list("");
                    if (fns != null) {
                        for (String fn : fns) {
                            if (fn.endsWith(".qp")) {
                                resSettings.addAssetResource(fn);
                                QPLog.i(TAG, "Add asset resource " + fn);
                            }
                        }
                    }
                } catch (IOException ignored) {
                }
                resSettings.setPid(GlobalEnv.getPid());
                resSettings.setVid(GlobalEnv.getVid());
                resSettings.setGid(GidHelper.getInstance(application.getApplicationContext()).getGid());
                // Updates are disabled unless sAutoUpdate was set to true.
                resSettings.setDisableUpdate(!sAutoUpdate);

                String reqHost = "https://ms.release-host.example";
                // The beta host applies only when sUseBetaServerHost is set and the build is not a
                // product build, so production always uses the release host.
                if (sUseBetaServerHost && !GlobalEnv.isProduct()) {
                    reqHost = "http://ms.beta-host.example";
                }
                String updateUrl = reqHost + "/app/version/check";
                resSettings.setUpdateUrl(updateUrl);
                QPLog.i(TAG, String.format("ResWizardInitHelper: RESOURCE_WIZARD_UPDATE=%s", sAutoUpdate));
                // 初始化QPKg
                ResWizard.getInstance().init(application, resSettings);

                // In product builds these event names are passed to RxBus.addNoUELogEvents; other
                // builds skip this call.
                if (GlobalEnv.isProduct()) {
                    RxBus.inst().addNoUELogEvents(
                            EventConst.START_REQUEST_QP_INFOS,
                            EventConst.UPDATE_QP_LOADING_PROGRESS,
                            EventConst.REQUEST_QP_INFOS_FAILED,
                            EventConst.SHOULD_UPDATE_QP,
                            EventConst.UPDATE_NO_QP,
                            EventConst.DOWNLOAD_QP_FAILURE,
                            EventConst.REPLACE_QP_SUCCESS,
                            EventConst.START_FORCE_UPDATE_QP,
                            EventConst.FINISH_FORCE_UPDATE_QP,
                            EventConst.REQUEST_QP_INFO);
                }

                // 替换全局OkHttpClient, 为QPKg拦截rn资源
                OkHttpClientProvider.replaceOkHttpClient(new OkHttpClientFactory() {
                    @Override
                    public OkHttpClient replace(OkHttpClient.Builder builder) {
                        // The interceptor is added to the builder handed over by
                        // OkHttpClientProvider, and ResWizard is already initialised by the time
                        // this client is installed.
                        return builder.addInterceptor(new ResourceWizardInterceptor()).build();
                    }
                });
            }
        }, TAG);
    }
}
