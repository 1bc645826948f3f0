/*
 * Exposes the user's privacy consent to JavaScript under the name PrivacyModule. agree records
 * consent through PrivacyService with the application context and resolves with "success".
 * hasAgreed resolves with the value that PrivacyService.isPrivacyAgreed returns.
 */
package com.obdetro.react.modules.privacy;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.evsafen.PrivacyService;
import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Log;

public class PrivacyModule extends ReactContextBaseJavaModule {

    public static final String NAME = "PrivacyModule";
    private static final String TAG = NAME;

    public PrivacyModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void agree(Promise promise) {
        PrivacyService.getInstance().agree(ApplicationUtil.getContext());
        Log.u(TAG, "invoke agree");
        // Resolves only after PrivacyService.agree has returned, so when the JS promise settles
        // the call has completed.
        promise.resolve("success");
    }

    @ReactMethod
    public void hasAgreed(Promise promise) {
        promise.resolve(PrivacyService.isPrivacyAgreed());
    }

}
