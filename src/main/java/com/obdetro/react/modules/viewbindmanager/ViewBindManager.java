/*
 * Keeps the horizontal or vertical scroll offsets of two native views in step, as a bridge module
 * callable from JavaScript. bind resolves both React tags on the UI queue thread, then bindView
 * adds a scroll listener to the first view's tree observer that copies whichever view moved onto
 * the other.
 */
package com.obdetro.react.modules.viewbindmanager;

import android.view.View;
import android.view.ViewTreeObserver;

import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.obdetro.react.adapter.UIManagerAdapter;

public class ViewBindManager extends BaseJavaModule {

    private ReactApplicationContext mReactApplicationContext;

    public ViewBindManager(ReactApplicationContext reactApplicationContext) {
        this.mReactApplicationContext = reactApplicationContext;
    }


    /**
     * Expects a key of "offset_x" or "offset_y"; any other key, null included, binds nothing.
     */
    @ReactMethod
    public void bind(final int viewId1, final int viewId2, final String bindKeyByX) {
        // Views are resolved and the listener is added on the UI queue thread, the only thread
        // where the view hierarchy may be touched.
        mReactApplicationContext.runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
                View view1 = UIManagerAdapter.resolveView(mReactApplicationContext, viewId1);
                View view2 = UIManagerAdapter.resolveView(mReactApplicationContext, viewId2);
                if ("offset_x".equals(bindKeyByX)) {
                    bindView(view1, view2, true);
                } else if ("offset_y".equals(bindKeyByX)) {
                    bindView(view1, view2, false);
                }
            }
        });

    }

    private void bindView(final View view1, final View view2, final boolean x) {
        // A tag that does not resolve to a view leaves the pair unbound.
        if (view1 == null || view2 == null) {
            return;
        }
        ViewTreeObserver viewTreeObserver = view1.getViewTreeObserver();
        // An observer that is no longer alive cannot take listeners, so the binding is skipped.
        if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                // Snapshot of {view1 x, view1 y, view2 x, view2 y} from the previous callback,
                // used to tell which view moved.
                int[] positions = {view1.getScrollX(), view1.getScrollY(), view2.getScrollX(), view2.getScrollY()};
                @Override
                public void onScrollChanged() {
                    if (x) {
                        // If both views moved since the last callback, view1 wins; e.g. view1 x
                        // goes from 0 to 40 while view2 stays at 0, so view2 is scrolled to x 40.
                        if (view1.getScrollX() != positions[0]) {
                            view2.scrollTo(view1.getScrollX(), view2.getScrollY());
                        } else if (view2.getScrollX() != positions[2]) {
                            view1.scrollTo(view2.getScrollX(), view1.getScrollY());
                        }
                    } else {
                        if (view1.getScrollY() != positions[1]) {
                            view2.scrollTo(view2.getScrollX(), view1.getScrollY());
                        } else if (view2.getScrollY() != positions[3]) {
                            view1.scrollTo(view1.getScrollX(), view2.getScrollY());
                        }
                    }
                    // Refreshing after the copy means a further callback caused by the follower's
                    // own scroll sees no difference, so the two views do not bounce each other.
                    positions = new int[] {view1.getScrollX(), view1.getScrollY(), view2.getScrollX(), view2.getScrollY()};
                }
            });
        }
    }

    @Override
    public String getName() {
        return "RNXViewBindManager";
    }
}
