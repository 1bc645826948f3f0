/*
 * Exposes push setup to React Native JavaScript under the name RNXBPushManager. registerBPush
 * hooks a token callback into PushTokenManager, then starts Xiaomi push registration with the app
 * id and key from MiPushIniter. setAlias and unsetAlias pass straight to the shared AliasManager.
 */
package com.obdetro.react.modules.BPush;

import com.garronix.a.ReportSender;
import com.garronix.a.ReportTask;
import com.garronix.c.AliasManager;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.h.PushTokenManager;
import com.evsafen.sdk.push.mipush.MiPushIniter;
import com.evsafen.sdk.utils.AppContext;
import com.xiaomi.mipush.sdk.MiPushClient;

public class BPushModule extends ReactContextBaseJavaModule {
    public BPushModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXBPushManager";
    }

    @ReactMethod
    public void registerBPush(){
        PushTokenManager.get(AppContext.get()).addCallback(new PushTokenManager.TokenCallback() {
            @Override
            public void onToken(String token) {
                // Each delivered token is paired with GlobalEnv.getPid() and a new ReportSender in
                // a ReportTask.
                ReportTask reportTask = new ReportTask(new ReportSender(), token, GlobalEnv.getPid());
            }
        });

        // Registration uses the React application context, while the token manager above is
        // obtained through AppContext.
        MiPushClient.registerPush(getReactApplicationContext(), MiPushIniter.getAppId(), MiPushIniter.getAppKey());
    }

    @ReactMethod
    public void setAlias(String alias) {
        AliasManager.get().setAlias(alias);
    }

    @ReactMethod
    public void unsetAlias(String alias) {
        AliasManager.get().unsetAlias(alias);
    }
}
