/*
 * Records and reports privacy consent. agree stores a flag in the user_privacy preferences and
 * mirrors it into GlobalEnv. At startup, GlobalEnvInitHelper reads the stored flag back through
 * readPrivacyAgreedFromSP, and isPrivacyAgreed answers from GlobalEnv.
 */
package com.evsafen;

import android.content.Context;
import android.content.SharedPreferences;

public class PrivacyService {
    public static final String TRUE = "true";

    private static final PrivacyService sInstance = new PrivacyService();

    public static PrivacyService getInstance() {
        return sInstance;
    }

    private static final String SP_NAME = "user_privacy";
    private static boolean mPrivacyAgreed = false;

    public boolean agree(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // apply writes to disk asynchronously; the GlobalEnv entry is what this process reads.
        sharedPreferences.edit().putBoolean(GlobalConstants.PRIVACY_USER_AGREED, true).apply();
        try {
            GlobalEnv.setEnvironment(GlobalConstants.PRIVACY_USER_AGREED, TRUE);
        } catch (IllegalStateException e) {
            //can ignore, exist then
        }
        return true;
    }

    boolean readPrivacyAgreedFromSP(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // Only the presence of the key is checked, not its stored boolean.
        return sharedPreferences.contains(GlobalConstants.PRIVACY_USER_AGREED);
    }

    public static boolean isPrivacyAgreed() {
        // Only a true result is cached; a false one is recomputed on each call.
        if (mPrivacyAgreed) {
            return true;
        }
        // Any non-null value counts as the switch being present, even "false", whereas
        // isPrivacyEnable needs exactly "true".
        if (GlobalEnv.getEnvironment(GlobalConstants.PRIVACY_IS_ENABLE) == null) {
            //没有隐私开关
            mPrivacyAgreed = true;
        } else {
            mPrivacyAgreed = GlobalEnv.getEnvironment(GlobalConstants.PRIVACY_USER_AGREED) != null;
        }
        return mPrivacyAgreed;
    }

    public static boolean isPrivacyEnable() {
        return TRUE.equals(GlobalEnv.getEnvironment(GlobalConstants.PRIVACY_IS_ENABLE));
    }

}
