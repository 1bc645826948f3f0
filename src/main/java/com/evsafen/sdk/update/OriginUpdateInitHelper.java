/*
 * Copies the shop-update flag into UpdateUtil at application creation, so sIsShopUpdate must be
 * set before init runs.
 */
package com.evsafen.sdk.update;

import android.app.Application;

import com.evsafen.standardwormpex.application.OnApplicationCreate;

public class OriginUpdateInitHelper {
    // 默认false
    public static boolean sIsShopUpdate = false;

    @OnApplicationCreate
    public static void init(Application application) {
        UpdateUtil.isShopUpdate = sIsShopUpdate;
    }
}
