/*
 * Applies the window settings used with the com.facebook.rn30 root view, both after a normal
 * create and after a multi-task restore; the restore path calls onCreateForRestoreActivity instead
 * of onCreate. On destroy, after the base teardown, it unmounts the React application from the
 * root view wrapped inside ReactRootViewWithSplash.
 */
package com.obdetro.react.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.facebook.rn30.ReactRootView;
import com.obdetro.react.ReactRootViewWithSplash;
import com.obdetro.react.init.ReactIniter;

public class RN30RNXDelegate extends com.obdetro.react.activity.RNXDelegate {
    public RN30RNXDelegate(Activity activity, ReactIniter reactIniter) {
        super(activity, reactIniter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityStyle();
    }

    @Override
    public void onCreateForRestoreActivity(int vcTag) {
        super.onCreateForRestoreActivity(vcTag);
        setActivityStyle();
    }

    private void setActivityStyle() {
        // 设置软键盘自动顶起布局
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, reads the current flags and ORs in LAYOUT_FULLSCREEN, so
            // content lays out behind the status bar without clearing other flags. The resize mode
            // is set on every API level.
            int systemUiVisibility = mActivity.getWindow().getDecorView().getSystemUiVisibility();
            mActivity.getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a splash-wrapped root view is unmounted here, and only when its inner view is not
        // null.
        if (mReactRootView instanceof ReactRootViewWithSplash) {
            ReactRootView reactRootView = (ReactRootView) ((ReactRootViewWithSplash) mReactRootView).getReactRootView();
            if (reactRootView != null) {
                reactRootView.unmountReactApplication();
            }

        }
    }
}
