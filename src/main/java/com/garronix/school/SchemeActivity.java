package com.garronix.school;

import android.app.Activity;
import android.os.Bundle;

import com.obdetro.react.modules.scheme.SchemeManager;

/**
 * Entry of the app's deep links: hands the link to SchemeManager, whose interceptors the app
 * registered at start, and closes.
 */
public class SchemeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getData() != null) {
            SchemeManager.inst().sendScheme(getIntent().getData().toString(), null);
        }
        finish();
    }

    protected String getScheme() {
        // URI scheme this activity answers to.
        return "bfengxuetang";
    }


    protected String getBizPath() {
        // Same biz path as SplashActivity.getBizPath(); keep the two equal.
        return "garronix-school";
    }

    public int getLaunchImageResId() {
        return R.drawable.launchimage;
    }
}
