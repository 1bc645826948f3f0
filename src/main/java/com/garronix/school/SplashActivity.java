/*
 * Supplies the app's business path and launch image to the shared splash base class; APP_SCHEME
 * holds the same string as the path.
 */
package com.garronix.school;

import com.obdetro.kit.splash.BaseSplashActivity;

public class SplashActivity extends BaseSplashActivity {

    public static final String APP_SCHEME = "garronix-school";

    protected String getBizPath() {
        return "garronix-school";
    }

    public int getLaunchImageResId() {
        return R.drawable.launchimage;
    }
}
