/*
 * Registers GesturesBlackHoleView under the JS name RNXGesturesBlackHoleView, reusing
 * ReactViewManager for every prop and child, so only the view's touch dispatch differs from a
 * plain view.
 */
package com.obdetro.react.views.gesturesblackhole;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.view.ReactViewGroup;
import com.facebook.react.views.view.ReactViewManager;

/**
 * 这个用来拦截在这个view 下面的所有手势 主要在多层嵌套的view中 防止还内部部分的手势产生干扰
 * (RN 0.63 port of the rn30 manager.)
 */
public class GesturesBlackHoleViewManager extends ReactViewManager {
    @Override
    public ReactViewGroup createViewInstance(ThemedReactContext context) {
        return new GesturesBlackHoleView(context);
    }

    @Override
    public String getName() {
        return "RNXGesturesBlackHoleView";
    }
}
