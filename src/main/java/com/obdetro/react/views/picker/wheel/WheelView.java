/*
 * Shows the adapter's items on a vertical wheel whose whole state is one float, mPosition, counted
 * in items. Drags move it directly through the GestureDetector. A fling starts mScroller, and
 * mScrollFrame, posted every frame, turns the scroller's pixel offset back into a position. When a
 * fling stops, or a drag ends without one, settle scrolls to the nearest whole item over
 * SETTLE_MS, then snaps and notifies each listener. setPosition is the only writer of mPosition:
 * it clamps non-cyclic wheels, plays the click and redraws.
 */
package com.obdetro.react.views.picker.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of the adapter's items. Dragged or flung, it settles on the item under its
 * centre line, clicks as items pass that line, and then tells every listener the settled index.
 * setCurrentItem moves it without telling the listeners.
 */
public class WheelView extends View {

    /**
     * The measured height holds this many rows.
     */
    private static final int VISIBLE_ITEMS = 7;
    /**
     * Row height is the text size times this: 16 sp at density 2 is 32 px of text and 57.6 px
     * rows.
     */
    private static final float LINE_SPACING = 1.8f;
    private static final int CENTER_TEXT_COLOR = 0xFF2A2A2A;
    private static final int DIVIDER_COLOR = 0xFFD5D5D5;
    /**
     * Side rows get this share of the centre colour's alpha, out of 0xFF; an opaque colour gives
     * alpha 112.
     */
    private static final int SIDE_TEXT_ALPHA = 0x70;
    private static final int SETTLE_MS = 200;
    private static final int FRAME_MS = 16;

    /**
     * Set by the time picker once all its wheels are set up.
     */
    public boolean isInit;

    private final List<OnItemSelectedListener> mListeners = new ArrayList<>();
    private final Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDividerPaint = new Paint();
    /**
     * Frames are posted to the main looper, where Android also delivers touches and draws, so
     * frame code and touch code never run at once.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Scroller mScroller;
    private final GestureDetector mGestureDetector;

    private WheelAdapter mAdapter;
    private boolean mCyclic;
    private String mLabel;
    private SoundPool mSoundPool;
    private int mSoundId;
    /**
     * Position in items: item i sits on the centre line when mPosition == i.
     */
    private float mPosition;
    /**
     * The rounded raw position last centred; a change of it triggers the click. On cyclic wheels
     * it is not reduced by the count.
     */
    private int mCentredItem;
    /**
     * True while the final snap scroll runs, so mScrollFrame notifies at its end instead of
     * settling again.
     */
    private boolean mSettling;

    private final Runnable mScrollFrame = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                // The scroller works in pixels; dividing by itemHeight turns its Y back into
                // items.
                setPosition(mScroller.getCurrY() / itemHeight(), true);
            }
            // Three outcomes: keep polling; the end of a settle, which snaps to a whole item and
            // notifies; or the end of a fling, which starts the settle.
            if (!mScroller.isFinished()) {
                mHandler.postDelayed(this, FRAME_MS);
            } else if (mSettling) {
                mSettling = false;
                // The snap is needed because settle truncates its distance to whole pixels, as
                // traced there.
                setPosition(Math.round(mPosition), true);
                notifySelected();
            } else {
                settle();
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                stopScrolling();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is the previous Y minus the current one, so moving the finger up
                // raises the position and brings later items to the centre.
                setPosition(mPosition + distanceY / itemHeight(), true);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float height = itemHeight();
                // Cyclic wheels get bounds of half the int range on each side; others stop between
                // item 0 and the last item, measured in pixels.
                int min = mCyclic ? Integer.MIN_VALUE / 2 : 0;
                int max = mCyclic ? Integer.MAX_VALUE / 2 : (int) ((itemsCount() - 1) * height);
                // The velocity is negated so a fling upward, with negative velocityY, raises the
                // offset as a drag up does.
                mScroller.fling(0, (int) (mPosition * height), 0, (int) -velocityY, 0, 0, min, max);
                mHandler.post(mScrollFrame);
                return true;
            }
        });
        float textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 16, context.getResources().getDisplayMetrics());
        mCenterPaint.setTextAlign(Paint.Align.CENTER);
        mSidePaint.setTextAlign(Paint.Align.CENTER);
        mCenterPaint.setTextSize(textSize);
        mSidePaint.setTextSize(textSize);
        setTextColor(null);
        mDividerPaint.setColor(DIVIDER_COLOR);
    }

    public void setAdapter(WheelAdapter adapter) {
        mAdapter = adapter;
        // Clamps the kept position again to the new item count.
        setPosition(mPosition, false);
        requestLayout();
        invalidate();
    }

    public WheelAdapter getAdapter() {
        return mAdapter;
    }

    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
        // Turning cycling off clamps the position, so -1 on a 12-item wheel becomes 0 rather than
        // 11.
        setPosition(mPosition, false);
    }

    public void setSound(SoundPool soundPool, int soundId) {
        mSoundPool = soundPool;
        mSoundId = soundId;
    }

    /**
     * Text shown after the centred item, such as a unit.
     */
    public void setLabel(String label) {
        mLabel = label;
        invalidate();
    }

    /**
     * In pixels; a size of 0 or less keeps the current one.
     */
    public void setTextSize(float size) {
        if (size > 0) {
            mCenterPaint.setTextSize(size);
            mSidePaint.setTextSize(size);
            requestLayout();
            invalidate();
        }
    }

    /**
     * Null restores the default colour. Items off the centre line are drawn fainter.
     */
    public void setTextColor(Integer color) {
        int centerColor = color == null ? CENTER_TEXT_COLOR : color;
        mCenterPaint.setColor(centerColor);
        mSidePaint.setColor(centerColor);
        mSidePaint.setAlpha(Color.alpha(centerColor) * SIDE_TEXT_ALPHA / 0xFF);
        invalidate();
    }

    /**
     * Adds a listener; every listener added is told each settled index.
     */
    public void setOnItemSelectedListeners(OnItemSelectedListener listener) {
        mListeners.add(listener);
    }

    public void setCurrentItem(int index) {
        // Stopping first ensures no pending frame moves the wheel away or notifies afterwards;
        // with click false no sound plays either.
        stopScrolling();
        setPosition(index, false);
    }

    public int getCurrentItem() {
        int count = itemsCount();
        if (count == 0) {
            return 0;
        }
        // Cyclic wheels wrap the rounded position, so with 12 items -1 gives 11 and 13 gives 1;
        // others clamp it to 0 through count - 1.
        int index = Math.round(mPosition);
        return mCyclic ? Math.floorMod(index, count) : Math.max(0, Math.min(index, count - 1));
    }

    private int itemsCount() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    private float itemHeight() {
        // Never below 1 px, since positions are divided by it.
        return Math.max(1f, mCenterPaint.getTextSize() * LINE_SPACING);
    }

    /**
     * Clicks when another item reaches the centre line and click is set.
     */
    private void setPosition(float position, boolean click) {
        int count = itemsCount();
        // Without items the position waits for the adapter, as props may come before it.
        if (!mCyclic && count > 0) {
            position = Math.max(0, Math.min(position, count - 1));
        }
        mPosition = position;
        int centred = Math.round(position);
        // The centred item is updated even when click is false, so a later drag does not click for
        // a move made silently.
        if (centred != mCentredItem) {
            mCentredItem = centred;
            // A sound id of 0 counts as no sound.
            if (click && mSoundPool != null && mSoundId != 0) {
                mSoundPool.play(mSoundId, 1f, 1f, 0, 0, 1f);
            }
        }
        invalidate();
    }

    private void stopScrolling() {
        // Drops a running fling or settle alike, so a touch during a settle cancels its
        // notification; the following UP settles again.
        mScroller.forceFinished(true);
        mHandler.removeCallbacks(mScrollFrame);
        mSettling = false;
    }

    private void settle() {
        float height = itemHeight();
        // With 57.6 px items and mPosition 3.4, round gives 3 and distance is (int)(-23.04) = -23;
        // the scroll runs from (int)195.84 = 195 to 172, which is 2.986 items, and the final snap
        // sets exactly 3.
        int distance = (int) ((Math.round(mPosition) - mPosition) * height);
        // Already within a pixel of a whole item: snap and notify at once, without scrolling.
        if (distance == 0) {
            setPosition(Math.round(mPosition), true);
            notifySelected();
            return;
        }
        mSettling = true;
        mScroller.startScroll(0, (int) (mPosition * height), 0, distance, SETTLE_MS);
        mHandler.post(mScrollFrame);
    }

    private void notifySelected() {
        int index = getCurrentItem();
        // Iterates a copy, so a listener that adds another listener while being told does not
        // break the loop.
        for (OnItemSelectedListener listener : new ArrayList<>(mListeners)) {
            listener.onItemSelected(index);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without items the touch is not consumed and nothing moves.
        if (itemsCount() == 0) {
            return false;
        }
        // The detector sees the event first, so on an UP that flings, mScroller is already running
        // and the check below leaves settling to mScrollFrame.
        mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        ViewParent parent = getParent();
        if (action == MotionEvent.ACTION_DOWN && parent != null) {
            // A scrolling parent must not take the drag from the wheel.
            parent.requestDisallowInterceptTouchEvent(true);
        }
        // A drag that ends without a fling settles here, and so does a cancelled one, so it still
        // snaps to an item.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mScroller.isFinished()) {
            settle();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textWidth = 0;
        for (int i = 0; i < itemsCount(); i++) {
            // Widest text with the label appended, as the centred row shows it.
            textWidth = Math.max(textWidth, mCenterPaint.measureText(itemText(i, true)));
        }
        int width = (int) Math.ceil(textWidth) + getPaddingLeft() + getPaddingRight();
        // With 57.6 px rows, 7 rows give 403.2, rounded up to 404 px, plus padding.
        int height = (int) Math.ceil(itemHeight() * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    private String itemText(int index, boolean centred) {
        String text = String.valueOf(mAdapter.getItem(index));
        // Only the centred row carries the label.
        return centred && mLabel != null ? text + mLabel : text;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = itemsCount();
        float height = itemHeight();
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        // One row beyond the visible ones on each side covers rows cut by the edges: at mPosition
        // 3.4 the loop runs i from -1 to 8.
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = (int) Math.floor(mPosition) - half; i <= (int) Math.ceil(mPosition) + half; i++) {
            // Cyclic wheels map i into range; on other wheels rows outside 0 through count - 1 are
            // skipped, and so is every row when there are no items.
            int index = mCyclic && count > 0 ? Math.floorMod(i, count) : i;
            if (index < 0 || index >= count) {
                continue;
            }
            // Compares the unwrapped i, so only one drawn row is centred even when a short cyclic
            // wheel shows the same index twice.
            boolean centred = i == Math.round(mPosition);
            Paint paint = centred ? mCenterPaint : mSidePaint;
            // Row i's centre lies (i - mPosition) row heights from the view's middle; subtracting
            // half of descent plus the negative ascent moves the baseline so the text is centred
            // on that point.
            float baseline = centerY + (i - mPosition) * height - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(itemText(index, centred), centerX, baseline, paint);
        }
        // The two dividers frame the centre row, half a row height above and below the middle.
        canvas.drawLine(0, centerY - height / 2, getWidth(), centerY - height / 2, mDividerPaint);
        canvas.drawLine(0, centerY + height / 2, getWidth(), centerY + height / 2, mDividerPaint);
    }
}
