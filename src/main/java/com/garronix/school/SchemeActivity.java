package com.garronix.school;

import com.obdetro.react.modules.scheme.BaseReactSchemeActivity;

public class SchemeActivity extends BaseReactSchemeActivity {
    @Override
    protected String getScheme() {
        // URI scheme this activity answers to.
        return "bfengxuetang";
    }


    @Override
    protected String getBizPath() {
        // Same biz path as SplashActivity.getBizPath(); keep the two equal.
        return "garronix-school";
    }

    @Override
    public int getLaunchImageResId() {
        return R.drawable.launchimage;
    }
}
