// Stand-in for the rn30 layer (the maker's repackaged React Native 0.30 UI layer on the 0.63 bridge): the simple view manager, handed on to the RN 0.63 one.
package com.facebook.rn30.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;

public abstract class SimpleViewManager<T extends View>
        extends com.facebook.react.uimanager.SimpleViewManager<T> implements ViewManager {

    private ReactApplicationContext mReactApplicationContext;

    public SimpleViewManager() {
    }

    public SimpleViewManager(ReactApplicationContext reactContext) {
        mReactApplicationContext = reactContext;
    }

    public ReactApplicationContext getReactApplicationContext() {
        return mReactApplicationContext;
    }
}
