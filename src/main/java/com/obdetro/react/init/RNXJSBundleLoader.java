/*
 * Base React Native bundle loader that chooses how a project's script is fetched and provides the
 * fetch helpers. loadScript first rejects a disallowed RN version for the project. In production
 * it always uses loadRelease; otherwise the project's developer settings choose loadBeta, loadDev
 * (with the project's DevSupportManager) or loadRelease. Subclasses implement those three methods
 * and can use the helpers, which read a script from ResWizard, from app assets or from the
 * network. Network reads go through one lazily built OkHttp client that all instances share.
 */
package com.obdetro.react.init;

import android.content.Context;

import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.JSBundleLoaderDelegate;
import com.facebook.react.devsupport.interfaces.DevSupportManager;
import com.obdetro.react.devsupport.RNXDevSettingImpl;
import com.obdetro.react.devsupport.RNXDeveloperSettings;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.tool.RNVersion;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.uelog.WmonitorUtils;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSource;
import okio.Okio;

public abstract class RNXJSBundleLoader extends JSBundleLoader {

    /** 静态页面 format pc 地址 */
    public final static String PLATFORM_STATIC_URL = "http://%s:%s/bundle/platform.android.%s.bundle.js";
    /**
     * Chosen once, when the class loads, from GlobalEnv.isProduct().
     */
    public final static String RELEASE_PLATFORM = GlobalEnv.isProduct() ? "https://bundles.prod.example/rnx_bundle/platform_android/platform.js" : "http://bundles.test.example/rnx_bundle/platform_android/platform.js";

    /** 调试页面 format pc 地址 */
    final static String DEV_URL = "http://%s:%s/index.android.bundle?platform=android&bundleType=%s&dev=%s&minify=%s";

        /*启动页面地址*/
        final static String DEV_PROD_URL =  "http://static.test.example/rnx_bundle/platform/platform.android.min.bundle.js";

    final static String LAUNCH_JS_DEVTOOLS_COMMAND_URL_FORMAT = "http://%s:%s/launch-js-devtools";
    final static String WEBSOCKET_PROXY_URL_FORMAT = "ws://%s:%s/debugger-proxy?role=client";

    /** beta版业务的URL Format */
    final static String BETA_BIZ = "http://bundles.test.example/rnx_bundle/packages/%s_android_beta_%s/index.bundle";
    /** 线上的业务URL Format */
    public final static String RELEASE_BIZ = "https://bundles.retail.example/rnx_bundle/packages/%s_android/index.bundle?pid=%s&vid=%s";
    /**
     * assets 下bundle地址
     */
    final static String PLATFORM_ASSETS_URL = "index.bundle";

    /**
     * Shared by all loaders and built on the first network fetch.
     */
    protected static OkHttpClient sJSLoadOkHttpClient;

    /**
     * Supplies the projectID that loadScript uses for the version check, the developer settings
     * and the dev manager lookup.
     */
    protected final ReactIniter mIniter;


    public RNXJSBundleLoader(ReactIniter mIniter) {
        this.mIniter = mIniter;
    }

    @Override
    public String loadScript(JSBundleLoaderDelegate delegate) {
        String projectId = mIniter.projectID;
        // A non-null Throwable means the project's RN version check failed. It is wrapped and
        // thrown, so no script is loaded.
        Throwable t = RNVersion.getRNVersionHolder().checkIsRNVersionIllegal(projectId);
        if (t != null) {
            throw new RuntimeException(t);
        }

        RNXDeveloperSettings devSettings = RNXDevSettingImpl.get(ApplicationUtil.getContext(), projectId);

        // Production builds ignore developer settings entirely.
        if (GlobalEnv.isProduct()) {
            return loadRelease(delegate);
        }


        // Any env other than BETA and DEV falls through to the release bundle.
        switch (devSettings.getEnv()) {
            case BETA:
                return loadBeta(delegate, devSettings);
            case DEV:
                DevSupportManager manager = ReactHostManager.getInstance().getReactInstanceManager(projectId).getDevSupportManager();
                return loadDev(delegate, devSettings, manager);
            default:
                return loadRelease(delegate);
        }
    }

    /**
     * 加载release业务包bundle
     *
     * @return 拉取后返回业务包bundle内容
     */
    public abstract String loadRelease(JSBundleLoaderDelegate delegate);

    /**
     * 加载beta业务包bundle
     *
     * @param devSettings connect bundle 配置信息表
     * @return 拉取后返回业务包bundle内容
     */
    public abstract String loadBeta(JSBundleLoaderDelegate delegate, RNXDeveloperSettings devSettings);


    /**
     * 连接pc获取bundle信息
     *
     * @param devSettings connect bundle 配置信息表
     * @return  从dev/jstd url 拉取后返回业务包bundle内容
     */
    public abstract String loadDev(JSBundleLoaderDelegate delegate, RNXDeveloperSettings devSettings, DevSupportManager mng);

    /**
     * Uses the ResWizard copy when there is one. A miss is reported to monitoring as an unexpected
     * online request and then fetched over the network, which throws on failure.
     */
    protected String getBuisinessScript(String url) {
        String buisinessScript = getScriptFromResourceWizard(url);
        if (buisinessScript != null) {
            return buisinessScript;
        }

        WmonitorUtils.error("localpackage", "localpackage_source_requestonline",
                String.format("business script with url:%s was config in reswizard,but request online!!!", url));
        return getScriptFromNetwork(url);
    }

    /**
     * Returns null when ResWizard has no resource or the read fails; the text is decoded with the
     * platform default charset.
     */
    protected String getScriptFromResourceWizard(String url) {
        InputStream inputStream = ResWizard.getInstance().getResource(url);
        String resWizardScript = null;
        if (inputStream != null) {
            try {
                BufferedSource source = Okio.buffer(Okio.source(inputStream));
                resWizardScript = source.readString(Charset.defaultCharset());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return resWizardScript;
    }


    /**
     * Unlike the ResWizard helper, a missing asset or a read error is thrown as a RuntimeException
     * and never returned as null.
     */
    protected String getScriptFromAssets(Context ctx, final String url) {
        BufferedSource source = null;
        String com = null;
        try {
            source = Okio.buffer(Okio.source(ctx.getAssets().open(url)));
            com = source.readString(Charset.defaultCharset());
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (source != null) {
                try {
                    source.close();
                } catch (IOException ignored) {
                }
            }
        }
        return com;
    }

    protected String getScriptFromNetwork(final String url) {
        Request request = new Request.Builder().url(url).build();
        try {
            if (sJSLoadOkHttpClient == null) {
                // Built from the shared app client, but with its own Dispatcher, a 5 s connect
                // timeout, a 60 s read timeout, and both plain and SSL redirects followed.
                sJSLoadOkHttpClient = OkHttpClientProvider.getOkHttpClient().newBuilder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .followRedirects(true)
                        .followSslRedirects(true)
                        .dispatcher(new Dispatcher())
                        .build();
            }
            okhttp3.Call networkCall = sJSLoadOkHttpClient.newCall(request);
            // Runs synchronously on the calling thread, so callers must not be on a thread that
            // cannot block.
            Response response = networkCall.execute();
            // isSuccessful accepts codes 200 to 299; any other code throws with that code in the
            // message.
            if (response != null && response.isSuccessful()) {
                String content = response.body().string();
                return content;
            } else {
                throw new RuntimeException(String.format("请求 %s 加载JSBundle失败，code = %s", url, response.code()));

            }
        } catch (IOException e) {
            // I/O errors are rethrown unchecked, with the URL in the message and the original
            // cause attached.
            throw new RuntimeException(String.format("请求 %s 加载JSBundle失败，%s", url, e.getMessage()), e);
        }
    }


    /**
     * Returns an empty string when no settings are given.
     */
    protected String getHost(RNXDeveloperSettings devSettings) {
        return devSettings != null ? devSettings.getHost() : "";
    }
}
