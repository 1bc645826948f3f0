/*
 * Draws a draggable floating button whose image is sized SIZE_DIP square. onTouchEvent moves the
 * view by the raw-coordinate change between touch events. It also feeds every event to a
 * GestureDetector, which tells a single tap from a double tap. setPosition places the button along
 * the top edge as a fraction of the free width.
 */
package com.obdetro.debugbutton.surface;

import android.content.Context;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obdetro.debugbutton.GlobalSettingActivity;
import com.obdetro.debugbutton.R;
import com.obdetro.debugbutton.Utils;

/**
 * The floating debug button. It can be dragged; a single tap runs mOnSingleClickListener (or
 * opens GlobalSettingActivity when there is none), a double tap runs mOnDoubleClickListener.
 */
public class FloatView extends FrameLayout {
    /**
     * Side of the square image in dip; it also sets how much width setPosition leaves free.
     */
    private static final int SIZE_DIP = 48;
    /**
     * Distance in dip from the top of the window that setPosition applies.
     */
    private static final int TOP_DIP = 24;

    public View.OnClickListener mOnSingleClickListener;
    public View.OnClickListener mOnDoubleClickListener;
    /**
     * Read only once, when the constructor sets the image alpha; changing it later leaves the
     * image as it was.
     */
    public int mAlpha = 255;
    public ImageView mImageView;

    private final GestureDetector mGestureDetector;
    private float mLastRawX;
    private float mLastRawY;

    public FloatView(Context context) {
        super(context);
        mImageView = new ImageView(context);
        mImageView.setImageResource(R.drawable.debug_button_float);
        mImageView.setImageAlpha(mAlpha);
        int size = Utils.dip2px(context, SIZE_DIP);
        addView(mImageView, new LayoutParams(size, size));
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector keep following the gesture; without it,
                // taps would not be reported.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mOnSingleClickListener != null) {
                    mOnSingleClickListener.onClick(FloatView.this);
                } else {
                    Intent intent = new Intent(getContext(), GlobalSettingActivity.class);
                    // NEW_TASK is needed because the view's context need not be an Activity, and
                    // starting an activity from any other context requires it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mOnDoubleClickListener != null) {
                    mOnDoubleClickListener.onClick(FloatView.this);
                }
                return true;
            }
        });
    }

    /**
     * Puts the button near the top of the window, across it by position: 0.0f is the left edge,
     * 1.0f the right one and 0.5f the middle; rightToLeft counts from the right edge instead.
     */
    public void setPosition(float position, boolean rightToLeft) {
        // The room is the screen width minus the button size, so position 1.0 puts the right edge
        // on the screen edge. At 1080 px wide and 144 px per button, room is 936; 0.5 gives 468,
        // and 0.2 with rightToLeft gives 0.8 × 936 = 748.8.
        int room = getResources().getDisplayMetrics().widthPixels - Utils.dip2px(getContext(), SIZE_DIP);
        setTranslationX((rightToLeft ? 1 - position : position) * room);
        setTranslationY(Utils.dip2px(getContext(), TOP_DIP));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw coordinates are used because the view moves under the finger; only the change since
        // the last event is added.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            setTranslationX(getTranslationX() + event.getRawX() - mLastRawX);
            setTranslationY(getTranslationY() + event.getRawY() - mLastRawY);
        }
        // Updated on every event, including the down, so the first move measures from the point of
        // the press.
        mLastRawX = event.getRawX();
        mLastRawY = event.getRawY();
        mGestureDetector.onTouchEvent(event);
        // All touches are consumed, so the button's touch events are not passed on to the views
        // behind it.
        return true;
    }
}
