/*
 * Loads two JavaScript bundles in order into the bridge delegate: first a platform bundle, then a
 * business bundle. Each of the three modes (dev, beta, release) frames the work with the same
 * RNXMonitor calls: platformBegin, platform load, platformEnd, noBizEnd, bizBegin, business load,
 * bizEnd. Outside dev mode, the platform script always comes from the asset "index.bundle". The
 * business script comes from a URL that is built here. Each method returns the business bundle's
 * URL.
 */
package com.obdetro.react.init;

import com.facebook.react.bridge.JSBundleLoaderDelegate;
import com.facebook.react.devsupport.interfaces.DevSupportManager;
import com.obdetro.react.devsupport.RNXDeveloperSettings;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Log;

/**
 * RN30的加载Bundle的方式
 */
public class RNXJSBundleLoader30 extends RNXJSBundleLoader {
    private static final String TAG = "RNXJSBundleLoader30";

    public RNXJSBundleLoader30(ReactIniter initer) {
        super(initer);
    }

    @Override
    public String loadDev(JSBundleLoaderDelegate delegate, RNXDeveloperSettings devSettings, DevSupportManager devSupportManager) {
        final String platformUrl = String.format("http://%s:%s/index.android.bundle?platform=android&bundleType=%s&dev=%s&minify=%s", getHost(devSettings), devSettings.getPort(), "platform", devSettings.isJSDevModeEnabled(), !devSettings.isJSDevModeEnabled());
        final String bizUrl = String.format("http://%s:%s/index.android.bundle?platform=android&bundleType=%s&dev=%s&minify=%s", getHost(devSettings), devSettings.getPort(), "biz", devSettings.isJSDevModeEnabled(), !devSettings.isJSDevModeEnabled());

        RNXMonitor.RNX.platformBegin(mIniter.projectID);
        if (devSettings.isRemoteJSDebugEnabled()) {
            Log.d(TAG, "Load Platform Script From " + platformUrl);
            // In remote debugging no script is loaded here. The delegate only receives the
            // localhost form of the platform URL together with the URL built from the configured
            // host.
            delegate.setSourceURLs(String.format("http://%s:%s/index.android.bundle?platform=android&bundleType=%s&dev=%s&minify=%s", "localhost", devSettings.getPort(), "platform", devSettings.isJSDevModeEnabled(), !devSettings.isJSDevModeEnabled()), platformUrl);
        } else {
            if (devSettings.isPlatformFromServer()) {
                Log.d(TAG, "Load Platform Script From " + platformUrl);
                delegate.loadScriptFromString(getScriptFromNetwork(platformUrl), platformUrl, false);
            } else {
                Log.d(TAG, "Load Platform Script From index.bundle");
                // The platform script is read from the asset but is still given platformUrl as its
                // source URL.
                delegate.loadScriptFromString(getScriptFromAssets(ApplicationUtil.getContext(), "index.bundle"), platformUrl, false);
            }
        }
        RNXMonitor.RNX.platformEnd(mIniter.projectID, "no");
        // noBizEnd comes right before bizBegin in every load method of both loaders, so the
        // platform phase is closed before the business phase is opened.
        RNXMonitor.RNX.noBizEnd(mIniter.projectID);
        RNXMonitor.RNX.bizBegin(mIniter.projectID);

        Log.d(TAG, "Load Biz Script From " + bizUrl);
        if (devSettings.isRemoteJSDebugEnabled()) {
            // The first URL is the same localhost platform-type URL used above. The second is
            // bizUrl.
            delegate.setSourceURLs(String.format("http://%s:%s/index.android.bundle?platform=android&bundleType=%s&dev=%s&minify=%s", "localhost", devSettings.getPort(), "platform", devSettings.isJSDevModeEnabled(), !devSettings.isJSDevModeEnabled()), bizUrl);
        } else {
            delegate.loadScriptFromString(getScriptFromNetwork(bizUrl), bizUrl, false);
        }
        RNXMonitor.RNX.bizEnd(mIniter.projectID, "no");
        return bizUrl;
    }

    @Override
    public String loadBeta(JSBundleLoaderDelegate delegate, RNXDeveloperSettings devSettings) {
        RNXMonitor.RNX.platformBegin(mIniter.projectID);
        Log.d(TAG, "Load Platform Script From index.bundle");
        delegate.loadScriptFromString(getScriptFromAssets(ApplicationUtil.getContext(), "index.bundle"), "index.bundle", false);
        RNXMonitor.RNX.platformEnd(mIniter.projectID, "no");

        RNXMonitor.RNX.noBizEnd(mIniter.projectID);
        RNXMonitor.RNX.bizBegin(mIniter.projectID);
        // For projectID "p" and beta branch "b", this yields
        // ".../packages/p_android_beta_b/index.bundle".
        String url = String.format("https://bundle-beta.example/rnx_bundle/packages/%s_android_beta_%s/index.bundle", mIniter.projectID, devSettings.getBetaBranch());
        Log.d(TAG, "Load Biz Script From " + url);
        delegate.loadScriptFromString(getScriptFromNetwork(url), url, false);
        RNXMonitor.RNX.bizEnd(mIniter.projectID, "no");
        return url;
    }

    @Override
    public String loadRelease(JSBundleLoaderDelegate delegate) {
        RNXMonitor.RNX.platformBegin(mIniter.projectID);
        Log.d(TAG, "Load Platform Script From index.bundle");
        delegate.loadScriptFromString(getScriptFromAssets(ApplicationUtil.getContext(), "index.bundle"), "index.bundle", false);
        RNXMonitor.RNX.platformEnd(mIniter.projectID, "no");

        RNXMonitor.RNX.noBizEnd(mIniter.projectID);
        RNXMonitor.RNX.bizBegin(mIniter.projectID);
        // The release URL adds pid and vid from GlobalEnv as query parameters. Its script is
        // fetched through getBuisinessScript rather than getScriptFromNetwork.
        String url = String.format("https://bundle-release.example/rnx_bundle/packages/%s_android/index.bundle?pid=%s&vid=%s", mIniter.projectID, GlobalEnv.getPid(), GlobalEnv.getVid());
        Log.d(TAG, "Load Biz Script From " + url);
        delegate.loadScriptFromString(getBuisinessScript(url), url, false);
        RNXMonitor.RNX.bizEnd(mIniter.projectID, "no");
        return url;
    }
}
