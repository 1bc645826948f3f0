/*
 * Creates Baidu LocationClient instances. When SdkInitHelper.sJSRequestPermission is false it
 * constructs one directly; when true, only the first call across all threads sets the privacy flag
 * from PrivacyService.isPrivacyAgreed(), and later calls skip it even if consent has changed
 * since.
 */
package com.evsafen.sdk.bdmap;

import android.content.Context;

import com.baidu.location.LocationClient;
import com.evsafen.PrivacyService;
import com.evsafen.sdk.SdkInitHelper;

import java.util.concurrent.atomic.AtomicBoolean;

public class LocationClientCreater {

    private static final AtomicBoolean invoked = new AtomicBoolean(false);

    public static LocationClient newClient(Context context) throws Exception {
        if (!SdkInitHelper.sJSRequestPermission) {
            return new LocationClient(context);
        }
        if (invoked.compareAndSet(false, true)) {
            LocationClient.setAgreePrivacy(PrivacyService.isPrivacyAgreed());
        }
        return new LocationClient(context);
    }
}
