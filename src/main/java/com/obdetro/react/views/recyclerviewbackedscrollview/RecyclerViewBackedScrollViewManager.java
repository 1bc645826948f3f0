/*
 * Registers the scroll view with React Native as AndroidRecyclerViewBackedScrollView. The UI
 * manager's child calls go to the view's React child list, not to the RecyclerView's real
 * children, which are only the rows on screen. Scroll commands pass through React Native's scroll
 * command helper, which calls back scrollTo, scrollToEnd and flashScrollIndicators here; each
 * works in content offsets computed by the view.
 */
package com.obdetro.react.views.recyclerviewbackedscrollview;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.views.scroll.ReactScrollViewCommandHelper;

import java.util.Map;

/**
 * The native side of ListView's RecyclerViewBackedScrollView: children become RecyclerView rows;
 * scrollTo and scrollToEnd work as on a ScrollView.
 */
public class RecyclerViewBackedScrollViewManager extends ViewGroupManager<RecyclerViewBackedScrollView>
        implements ReactScrollViewCommandHelper.ScrollCommandHandler<RecyclerViewBackedScrollView> {

    public static final String REACT_CLASS = "AndroidRecyclerViewBackedScrollView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected RecyclerViewBackedScrollView createViewInstance(ThemedReactContext reactContext) {
        return new RecyclerViewBackedScrollView(reactContext);
    }

    @Override
    public void addView(RecyclerViewBackedScrollView parent, View child, int index) {
        // Child calls use the React list, so indices and counts match what React Native added, not
        // the rows attached now.
        parent.addReactChild(child, index);
    }

    @Override
    public int getChildCount(RecyclerViewBackedScrollView parent) {
        return parent.getReactChildCount();
    }

    @Override
    public View getChildAt(RecyclerViewBackedScrollView parent, int index) {
        return parent.getReactChildAt(index);
    }

    @Override
    public void removeViewAt(RecyclerViewBackedScrollView parent, int index) {
        parent.removeReactChildAt(index);
    }

    @Override
    public void removeAllViews(RecyclerViewBackedScrollView parent) {
        while (parent.getReactChildCount() > 0) {
            // Removes from the end so the earlier indices never shift, notifying the adapter once
            // per child.
            parent.removeReactChildAt(parent.getReactChildCount() - 1);
        }
    }

    @Override
    public @Nullable Map<String, Integer> getCommandsMap() {
        return ReactScrollViewCommandHelper.getCommandsMap();
    }

    @Override
    public void receiveCommand(RecyclerViewBackedScrollView view, int commandId, @Nullable ReadableArray args) {
        ReactScrollViewCommandHelper.receiveCommand(this, view, commandId, args);
    }

    /**
     * Both the numeric and the string command id forms go to the helper, which reads the args and
     * calls the handler methods below.
     */
    @Override
    public void receiveCommand(RecyclerViewBackedScrollView view, String commandId, @Nullable ReadableArray args) {
        ReactScrollViewCommandHelper.receiveCommand(this, view, commandId, args);
    }

    @Override
    public void scrollTo(RecyclerViewBackedScrollView view, ReactScrollViewCommandHelper.ScrollToCommandData data) {
        // The x destination is ignored, as the view only scrolls vertically.
        view.scrollToOffset(data.mDestY, data.mAnimated);
    }

    @Override
    public void scrollToEnd(RecyclerViewBackedScrollView view, ReactScrollViewCommandHelper.ScrollToEndCommandData data) {
        // Puts the content's bottom at the view's bottom; for example, 1200 px of rows in an 800
        // px view gives offset 400.
        view.scrollToOffset(view.getContentHeight() - view.getHeight(), data.mAnimated);
    }

    @Override
    public void flashScrollIndicators(RecyclerViewBackedScrollView view) {
        view.flashScrollIndicators();
    }
}
