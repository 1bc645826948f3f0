/*
 * Loads a single business bundle with no separate platform phase, so only noBizEnd, bizBegin and
 * bizEnd are reported to RNXMonitor. Dev mode takes its URLs from the DevSupportManager. Beta and
 * release build URLs from projectID just as the RN30 loader does.
 */
package com.obdetro.react.init;

import com.facebook.react.bridge.JSBundleLoaderDelegate;
import com.facebook.react.devsupport.interfaces.DevSupportManager;
import com.obdetro.react.devsupport.RNXDeveloperSettings;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.Log;

/**
 * RN63的加载Bundle的方式
 */
public class RNXJSBundleLoader63 extends RNXJSBundleLoader {
    private static final String TAG = "RNXJSBundleLoader63";

    public RNXJSBundleLoader63(ReactIniter initer) {
        super(initer);
    }

    @Override
    public String loadDev(JSBundleLoaderDelegate delegate, RNXDeveloperSettings devSettings, DevSupportManager devSupportManager) {
        // The source URL is read from devSupportManager on every use rather than being stored
        // once.
        Log.d(TAG, "Load Script From " + devSupportManager.getSourceUrl());
        RNXMonitor.RNX.noBizEnd(mIniter.projectID);
        RNXMonitor.RNX.bizBegin(mIniter.projectID);

        if (devSettings.isRemoteJSDebugEnabled()) {
            // Under remote debugging nothing is loaded here. The delegate only gets the source URL
            // and the remote-debugging bundle URL.
            delegate.setSourceURLs(devSupportManager.getSourceUrl(), devSupportManager.getJSBundleURLForRemoteDebugging());
        } else {
            delegate.loadScriptFromString(getScriptFromNetwork(devSupportManager.getSourceUrl()), devSupportManager.getSourceUrl(), false);
        }
        RNXMonitor.RNX.bizEnd(mIniter.projectID, "no");
        return devSupportManager.getSourceUrl();
    }

    @Override
    public String loadBeta(JSBundleLoaderDelegate delegate, RNXDeveloperSettings devSettings) {
        // For projectID "p" and beta branch "b", this gives
        // ".../packages/p_android_beta_b/index.bundle".
        String url = String.format("https://bundle-beta.example/rnx_bundle/packages/%s_android_beta_%s/index.bundle", mIniter.projectID, devSettings.getBetaBranch());

        Log.d(TAG, "Load Script From " + url);
        RNXMonitor.RNX.noBizEnd(mIniter.projectID);
        RNXMonitor.RNX.bizBegin(mIniter.projectID);

        delegate.loadScriptFromString(getScriptFromNetwork(url), url, false);

        RNXMonitor.RNX.bizEnd(mIniter.projectID, "no");
        return url;
    }

    @Override
    public String loadRelease(JSBundleLoaderDelegate delegate) {
        String url = String.format("https://bundle-release.example/rnx_bundle/packages/%s_android/index.bundle?pid=%s&vid=%s", mIniter.projectID, GlobalEnv.getPid(), GlobalEnv.getVid());

        Log.d(TAG, "Load Script From " + url);
        RNXMonitor.RNX.noBizEnd(mIniter.projectID);
        RNXMonitor.RNX.bizBegin(mIniter.projectID);

        // In release mode the script comes from getBuisinessScript, while dev and beta use
        // getScriptFromNetwork.
        delegate.loadScriptFromString(getBuisinessScript(url), url, false);

        RNXMonitor.RNX.bizEnd(mIniter.projectID, "no");
        return url;
    }
}
