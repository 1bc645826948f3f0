/*
 * Has the same lifecycle shape as the rn30 delegate, but for com.facebook.react.ReactRootView.
 * Window settings are applied after create and after multi-task restore, and the inner root view
 * of a ReactRootViewWithSplash is unmounted on destroy.
 */
package com.obdetro.react.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.facebook.react.ReactRootView;
import com.obdetro.react.ReactRootViewWithSplash;
import com.obdetro.react.init.ReactIniter;

public class RN63RNXDelegate extends RNXDelegate {
    public RN63RNXDelegate(Activity activity, ReactIniter reactIniter) {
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

    /**
     * Unlike the rn30 variant, this adds no fullscreen flag. STATE_HIDDEN keeps the keyboard
     * closed when the page opens. The two flags are combined in one call because each
     * setSoftInputMode call replaces the previous mode.
     */
    private void setActivityStyle() {
        // 设置软键盘显示不遮挡页面
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mReactRootView instanceof ReactRootViewWithSplash) {
            ReactRootView reactRootView = (ReactRootView) (((ReactRootViewWithSplash) mReactRootView).getReactRootView());
            if (reactRootView != null) {
                reactRootView.unmountReactApplication();
            }
        }
    }
}
