/*
 * Marked @OnApplicationCreate; unless SdkInitHelper.sJSRequestPermission is set, it agrees to
 * privacy at once for both the Baidu LocationClient and SDKInitializer, and otherwise does
 * nothing.
 */
package com.evsafen.sdk.bdmap;

import android.app.Application;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.SDKInitializer;
import com.evsafen.sdk.SdkInitHelper;
import com.evsafen.standardwormpex.application.OnApplicationCreate;

public class BDMapSDKIniter {
    @OnApplicationCreate
    public static void init(Application application) {
        if (!SdkInitHelper.sJSRequestPermission) {
            LocationClient.setAgreePrivacy(true);
            SDKInitializer.setAgreePrivacy(application, true);
        }
    }
}
