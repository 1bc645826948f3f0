/*
 * Validates build settings and derives the environment that GlobalEnv reports. sPid, sVid and
 * variantName must be assigned before init runs. init then maps the variant name to DEV, BETA or
 * PRODUCT and copies a stored privacy agreement into GlobalEnv.
 */
package com.evsafen;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.evsafen.standardwormpex.application.OnApplicationCreate;

public class GlobalEnvInitHelper {
    public static String sPid;
    public static String sVid;
    public static int sEnvironment;
    public static String variantName;

    @OnApplicationCreate
    public static void init(Application application) {
        if (TextUtils.isEmpty(sPid)) {
            throw new IllegalStateException("未配置Pid，请检查配置是否正确");
        }

        if (TextUtils.isEmpty(sVid)) {
            throw new IllegalStateException("未配置Vid，请检查配置是否正确");
        }

        // Matches either a plain build type or a flavor suffix: "debug" or "paidDebug" gives DEV,
        // "paidRelease" gives PRODUCT, and a name such as "staging" throws. variantName must be
        // non-null.
        if (variantName.equals("debug") || variantName.endsWith("Debug")) {
            sEnvironment = GlobalEnv.DEV;
        } else if (variantName.equals("beta") || variantName.endsWith("Beta")) {
            sEnvironment = GlobalEnv.BETA;
        } else if (variantName.equals("release") || variantName.endsWith("Release")) {
            sEnvironment = GlobalEnv.PRODUCT;
        } else {
            throw new IllegalStateException("未知的variantName，现buildType只支持(debug,beta,release)，请检查配置是否正确");
        }

        if (!GlobalEnv.isProduct()) {
            Log.i("OnApplicationCreate", String.format("GlobalEnvInitHelper: PID=%s VID=%s ENV=%s", sPid, sVid, variantName));
        }

        boolean privacyAgreed = PrivacyService.getInstance().readPrivacyAgreedFromSP(application.getApplicationContext());
        if (privacyAgreed){
            Log.i("OnApplicationCreate", "Set privacy agreed true");
            // setEnvironment throws if PRIVACY_USER_AGREED is already in the map, so this must run
            // before any other write of that key.
            GlobalEnv.setEnvironment(GlobalConstants.PRIVACY_USER_AGREED, PrivacyService.TRUE);
        }
    }
}
