/*
 * Keeps React Native's children in a list of its own and shows them as rows of a vertical
 * RecyclerView, so a child is bound into a row only when that row is laid out. addReactChild and
 * removeReactChildAt change the list and notify the adapter at the same index, and the two must
 * stay in step. Offsets and content height are sums of the children's heights, which React Native
 * sets. scrollToOffset maps an offset back to a row plus a pixel shift, and each scroll sends an
 * onScroll event built from these sums.
 */
package com.obdetro.react.views.recyclerviewbackedscrollview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.events.NativeGestureUtil;
import com.facebook.react.views.scroll.ScrollEvent;
import com.facebook.react.views.scroll.ScrollEventType;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical scroll view whose React children are the rows of a RecyclerView, so only the rows
 * on screen are attached. React Native sizes each child; its row takes the child's height and
 * shows it at the row's top. Scrolling sends onScroll with the content offset and sizes.
 */
public class RecyclerViewBackedScrollView extends RecyclerView {

    /**
     * The React children in content order; a row's adapter position equals the index of its child
     * here.
     */
    private final List<View> mChildren = new ArrayList<>();
    private final Adapter<Row> mAdapter = new Adapter<Row>() {
        @NonNull
        @Override
        public Row onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Row(new RowLayout(parent.getContext()));
        }

        @Override
        public void onBindViewHolder(@NonNull Row holder, int position) {
            View child = mChildren.get(position);
            // A view can have only one parent, and addView throws if it already has one, so the
            // child is first taken out of the row it was last bound into.
            if (child.getParent() != null) {
                ((ViewGroup) child.getParent()).removeView(child);
            }
            holder.layout.addView(child);
        }

        @Override
        public void onViewRecycled(@NonNull Row holder) {
            // Empties a recycled row so its child is free to be bound into another row.
            holder.layout.removeAllViews();
        }

        @Override
        public int getItemCount() {
            return mChildren.size();
        }
    };

    public RecyclerViewBackedScrollView(Context context) {
        super(context);
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(mAdapter);
    }

    public void addReactChild(View child, int index) {
        mChildren.add(index, child);
        // Must use the same index as the list insert, or adapter positions drift away from
        // mChildren indices.
        mAdapter.notifyItemInserted(index);
    }

    public void removeReactChildAt(int index) {
        View child = mChildren.remove(index);
        // Takes a bound child out of its row so the removed view keeps no parent here.
        if (child.getParent() != null) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
        mAdapter.notifyItemRemoved(index);
    }

    public int getReactChildCount() {
        return mChildren.size();
    }

    public View getReactChildAt(int index) {
        return mChildren.get(index);
    }

    /**
     * The scroll offset in pixels: the rows above the first row on screen, less what of it has
     * scrolled out.
     */
    public int getContentOffset() {
        // Child 0 is the topmost attached row; with no rows attached the offset is 0.
        View first = getChildCount() > 0 ? getChildAt(0) : null;
        if (first == null) {
            return 0;
        }
        int position = getChildAdapterPosition(first);
        // Example: rows of heights 100, 100 and 50, first attached row at position 2 with top -20,
        // gives 200 - (-20) = 220.
        return heightOfRows(0, position) - first.getTop();
    }

    public int getContentHeight() {
        return heightOfRows(0, mChildren.size());
    }

    private int heightOfRows(int from, int to) {
        int height = 0;
        // Stops at the list's end, so a range past it sums only existing rows; a child not laid
        // out yet counts as 0 high.
        for (int i = from; i < to && i < mChildren.size(); i++) {
            height += mChildren.get(i).getHeight();
        }
        return height;
    }

    /**
     * Scrolls so that the content offset becomes y.
     */
    public void scrollToOffset(int y, boolean animated) {
        if (animated) {
            // Animated scrolling moves by the gap between the target and the current offset.
            smoothScrollBy(0, y - getContentOffset());
            return;
        }
        int position = 0;
        // Finds the last row whose top is at or above y. With heights 100, 100, 50 and y = 150,
        // position becomes 1 because rows 0..1 sum to 200 > 150. That row is then placed at 100 -
        // 150 = -50, so 50 px of it lie above the view's top; the loop never passes the last row.
        while (position < mChildren.size() - 1 && heightOfRows(0, position + 1) <= y) {
            position++;
        }
        ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, heightOfRows(0, position) - y);
    }

    public void flashScrollIndicators() {
        // Briefly shows the scroll bars.
        awakenScrollBars();
    }

    @Override
    public boolean onInterceptTouchEvent(android.view.MotionEvent ev) {
        if (super.onInterceptTouchEvent(ev)) {
            // Tells React Native the RecyclerView has taken this touch as a native scroll gesture.
            NativeGestureUtil.notifyNativeGestureStarted(this, ev);
            return true;
        }
        return false;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        // After the RecyclerView's own handling, sends SCROLL with x offset 0, the summed y
        // offset, dy as the y velocity argument, the view width as content width, the summed
        // content height and the view size.
        super.onScrolled(dx, dy);
        ((ReactContext) getContext()).getNativeModule(UIManagerModule.class).getEventDispatcher()
                .dispatchEvent(ScrollEvent.obtain(getId(), ScrollEventType.SCROLL, 0, getContentOffset(),
                        0, dy, getWidth(), getContentHeight(), getWidth(), getHeight()));
    }

    /**
     * Keeps the RowLayout typed, so binding and recycling reach it without a cast.
     */
    private static class Row extends ViewHolder {
        final RowLayout layout;

        Row(RowLayout layout) {
            super(layout);
            this.layout = layout;
        }
    }

    /**
     * One row: as tall as its child, which it shows at its top whatever place React Native gave
     * the child in the content.
     */
    private static class RowLayout extends FrameLayout implements OnLayoutChangeListener {

        RowLayout(Context context) {
            super(context);
            // Full list width; the height comes from onMeasure.
            setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        @Override
        public void onViewAdded(View child) {
            super.onViewAdded(child);
            // Watches the child's layout so the row follows the size and place React Native gives
            // it.
            child.addOnLayoutChangeListener(this);
        }

        @Override
        public void onViewRemoved(View child) {
            super.onViewRemoved(child);
            // Stops watching a child that has left, so it no longer asks this row to lay out
            // again.
            child.removeOnLayoutChangeListener(this);
        }

        @Override
        public void onLayoutChange(View child, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Asks for layout when the child sits off the row's origin or its height differs from
            // the row's. For example, React Native places the third child at top 200, and the row
            // moves it back to 0.
            if (left != 0 || top != 0 || bottom - top != getHeight()) {
                requestLayout();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            View child = getChildCount() > 0 ? getChildAt(0) : null;
            // Uses the child's laid-out height instead of measuring it, because React Native sizes
            // children itself; an empty row is 0 high.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), child == null ? 0 : child.getHeight());
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            View child = getChildCount() > 0 ? getChildAt(0) : null;
            // Moves the child to the row's top-left, keeping its size, because React Native
            // positions it within the whole content. A child already at 0,0 is not laid out again.
            if (child != null && (child.getLeft() != 0 || child.getTop() != 0)) {
                child.layout(0, 0, child.getWidth(), child.getHeight());
            }
        }
    }
}
