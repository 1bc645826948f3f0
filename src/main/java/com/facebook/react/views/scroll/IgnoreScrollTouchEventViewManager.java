package com.facebook.react.views.scroll;

import android.view.MotionEvent;

import com.facebook.react.uimanager.ThemedReactContext;

/**
 * RNX fork addition: a vertical scroll view that never takes a touch from its children. It
 * scrolls from JS (scrollTo) and from touches that no child handles; everything else of the
 * stock RCTScrollView (props, events, commands) is kept.
 */
public class IgnoreScrollTouchEventViewManager extends ReactScrollViewManager {

    public static final String REACT_CLASS = "RCTIgnoreScrollTouchEventView";

    @Override
    public String getName() {
        // JS has to use this name, not RCTScrollView, to get the non-intercepting view.
        return REACT_CLASS;
    }

    @Override
    public ReactScrollView createViewInstance(ThemedReactContext context) {
        return new ReactScrollView(context) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // A gesture that starts on a child which handles touches stays with that child.
                // Touches no child consumes still scroll through onTouchEvent.
                return false;
            }
        };
    }
}
