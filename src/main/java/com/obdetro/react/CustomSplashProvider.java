/*
 * Declares one callback that builds a custom splash View from a supplied Context and returns it.
 */
package com.obdetro.react;

import android.content.Context;
import android.view.View;

public interface CustomSplashProvider {

    /**
     *  自定义SplashView
     *  该方法用在调用ReactRootViewWithSplash的setSplashView方法设置自定义Splash View
     */
    View setCustomSplashImpl(Context mContext);

}
