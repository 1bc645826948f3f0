/*
 * Registers the RNXGesturesBlackHoleView component, which keeps ReactViewManager's behaviour but
 * creates a GesturesBlackHoleView for each instance.
 */
package com.obdetro.react.rn30.gesturesblackhole;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.rn30.react.views.view.ReactViewGroup;
import com.facebook.rn30.react.views.view.ReactViewManager;

/**
 * 这个用来拦截在这个view 下面的所有手势 主要在多层嵌套的view中 防止还内部部分的手势产生干扰
 */
public class GesturesBlackHoleViewManager extends ReactViewManager {
    @Override
    public ReactViewGroup createViewInstance(ThemedReactContext context) {
        return new GesturesBlackHoleView(context);
    }

    public
    @Override
    String getName() {
        return "RNXGesturesBlackHoleView";
    }
}
