/*
 * Draws a tinted nine-patch focus frame around the last tap point and turns pinch gestures into
 * zoom values. A single-finger tap moves the frame center and asks IAutoFocus to focus there. The
 * camera side then reports progress through the FocusListener from getFocusLisenter. Each report
 * sets mFocusStatus and redraws: white while focusing, green on success, red on failure. While
 * focusing, the frame grows over a two-second animation. After a success or failure, a delayed
 * handler message returns the view to idle, and idle draws nothing.
 */
package com.google.android.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.reactnative.camera.R;

/**
 * Function : 对焦动画
 */
public class FocusView extends View {
    private static final String TAG = "FocusView";
    private FocusStatus mFocusStatus = FocusStatus.STATE_IDLE;//对焦框状态

    /**
     * Reused as the frame bounds. onDraw overwrites its initial full-screen size before drawing
     * anything.
     */
    private Rect mRectF;

    /**
     * Starts at the screen center and is replaced by each single-finger tap.
     */
    private Point centerPoint;//中心坐标

    private Paint mPaint;

    private int mScreenWidth, mScreenHeight;
    /**
     * Half the side of the resting frame, set to 10% of screen width. On a 1080-pixel-wide screen
     * this is 108, giving a 216-pixel square.
     */
    private int radio;//实际画对焦框半径
    private Bitmap mFocusSuccessBitmap;
    private NinePatch mNinePatch;
    private Animation mAnimation;

    private PorterDuffColorFilter mWhiteColorFilter;
    private PorterDuffColorFilter mRedColorFilter;
    private PorterDuffColorFilter mGreenColorFilter;
    /**
     * Extra margin added on every side of radio. With radio 108 it runs from 0 to 54, so the
     * square grows from 216 to 324 pixels.
     */
    private int mAnimateWidth = 0;//动画过程中框的长度
    public FocusView(Context context) {
        this(context, null);
    }

    public FocusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getScreenMetrix(context);
        initView(context);
    }

    public FocusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 复位状态
     */
    private void reset(){
        // Zeroing the growth and cancelling the animation before going idle means the next
        // focusStart begins from the resting size.
        mAnimateWidth = 0;
        mAnimation.cancel();
        mFocusStatus = FocusStatus.STATE_IDLE;
        postInvalidate();
    }

    /**
     * Message 1 is the only one handled. It is the delayed reset posted after a focus result.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1){
                reset();
            }
        }
    };

    /**
     * Every callback except showFocus removes any pending message 1 first. This stops a reset
     * scheduled by an earlier result from hiding a newer focus state.
     */
    private FocusListener mFocusListener =new FocusListener() {

        @Override
        public void focusStart() {
            mHandler.removeMessages(1);
            Log.i(TAG, "focusStart");
            mAnimateWidth = 0;
            startAnimation(mAnimation);
            mFocusStatus = FocusStatus.STATE_FOCUSING;
            postInvalidate();
        }

        @Override
        public void focusSuccess() {
            mHandler.removeMessages(1);
            Log.i(TAG, "focusSuccess");
            mAnimation.cancel();
            mFocusStatus = FocusStatus.STATE_SUCCESS;
            postInvalidate();
            // Keeps the green frame on screen for one second before the view returns to idle.
            mHandler.sendEmptyMessageDelayed(1,1000);
        }

        @Override
        public void focusFail() {
            mHandler.removeMessages(1);
            Log.i(TAG, "focusFail");
            mAnimation.cancel();
            mFocusStatus = FocusStatus.STATE_FAIL;
            postInvalidate();
            mHandler.sendEmptyMessageDelayed(1,1000);
        }

        @Override
        public void clear() {
            mHandler.removeMessages(1);
            Log.i(TAG, "clear");
            reset();
        }

        @Override
        public void showFocus(boolean bshow) {
            isShowFocus(bshow);
        }
    };

    /**
     * Zoom value captured when a pinch begins. onScale offsets from it instead of adding up
     * per-event changes.
     */
    private float mGetureZoom;
    private ScaleGestureDetector mScaleGetureDetector;
    public class FocusScaleGestureDetector extends ScaleGestureDetector.SimpleOnScaleGestureListener{
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (mIZoom != null){
                mGetureZoom = mIZoom.getZoom();
            }
            return super.onScaleBegin(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            Log.i(TAG, detector.getScaleFactor()+"");
            if (mIZoom != null){
                // super.onScale returns false, so the detector keeps the span from the gesture
                // start and the factor covers the whole pinch. For example, start zoom 0.3 with
                // factor 1.4 gives 0.3 + 0.4 / 2 = 0.5. The result is clamped to 0..1.
                mIZoom.setZoom(Math.min(Math.max(mGetureZoom + (detector.getScaleFactor() - 1) / 2,0),1));
            }
            return super.onScale(detector);
        }
    }

    /**
     * 获取屏幕宽高
     *
     * @param mContext
     */
    private void getScreenMetrix(Context mContext) {
        // Uses the whole display size, not the view size, to fix the frame radius and the initial
        // center.
        WindowManager WM = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        WM.getDefaultDisplay().getMetrics(outMetrics);
        mScreenWidth = outMetrics.widthPixels;
        mScreenHeight = outMetrics.heightPixels;
    }

    private void initView(Context context) {
        mFocusSuccessBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_focus_focused);
        mNinePatch = new NinePatch(mFocusSuccessBitmap, mFocusSuccessBitmap.getNinePatchChunk(), null);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStrokeWidth(5);
        mPaint.setStyle(Paint.Style.STROKE);

        // Placeholder bounds only; they are recomputed from centerPoint on every draw.
        mRectF = new Rect(0, 0, mScreenWidth, mScreenHeight);

        centerPoint = new Point(mScreenWidth / 2, mScreenHeight / 2);
        radio = (int) (0.1 * mScreenWidth);

        // SRC_IN keeps the bitmap's alpha and replaces its color, so one drawable serves all three
        // tints.
        mWhiteColorFilter = new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
        mRedColorFilter = new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.SRC_IN);
        mGreenColorFilter = new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.SRC_IN);

        mAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // interpolatedTime goes from 0 to 1 over the 2000 ms duration, so mAnimateWidth
                // reaches half of radio.
                mAnimateWidth = (int) (radio * 0.5 * interpolatedTime);
                postInvalidate();
            }
        };
        mAnimation.setDuration(2000);

        mScaleGetureDetector = new ScaleGestureDetector(context,new FocusScaleGestureDetector());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mFocusStatus == FocusStatus.STATE_IDLE)
            return;

        // The square is centered on centerPoint with half-side radio plus the current animation
        // margin.
        mRectF.left = centerPoint.x - radio - mAnimateWidth;
        mRectF.right = centerPoint.x + radio + mAnimateWidth;
        mRectF.top = centerPoint.y - radio - mAnimateWidth;
        mRectF.bottom = centerPoint.y + radio + mAnimateWidth;

        if (mFocusStatus == FocusStatus.STATE_FOCUSING) {
            //正在对焦
            mPaint.setColorFilter(mWhiteColorFilter);
            mNinePatch.draw(canvas, mRectF, mPaint);
        }

        if (mFocusStatus == FocusStatus.STATE_SUCCESS) {
            //对焦完成
            mPaint.setColorFilter(mGreenColorFilter);
            mNinePatch.draw(canvas, mRectF, mPaint);
        }

        if (mFocusStatus == FocusStatus.STATE_FAIL) {
            //对焦失败
            mPaint.setColorFilter(mRedColorFilter);
            mNinePatch.draw(canvas, mRectF, mPaint);
        }
    }

    public interface IAutoFocus{
        void autoFocus(MotionEvent event,int width,int height);
    }

    public interface IZoom{
        /*设置调焦0-1
        * */
        void setZoom(float zoom);
        /*获取调焦
        * */
        float getZoom();
    }

    private boolean isFocusByFinger = true;
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // While the view is hidden it consumes touches and does nothing else.
        if (getVisibility() == View.GONE){
            return true;
        }
        // Every event goes to the scale detector before the tap logic, so pinches are tracked
        // whatever the switch decides.
        mScaleGetureDetector.onTouchEvent(event);
        switch (event.getActionMasked()){
            case MotionEvent.ACTION_UP:
                // After a second finger went down, the final ACTION_UP only re-arms the flag. A
                // pinch therefore ends without triggering focus, and the next single tap focuses
                // normally.
                if (!isFocusByFinger){//如果多指触摸则禁用触摸自动对焦
                    isFocusByFinger = true;
                    break;
                }
                int x = (int) event.getX();
                int y = (int) event.getY();
                centerPoint = new Point(x, y);
                if (mIAutoFocus != null){
                    // Passes the view's size along with the event so the receiver can map the tap
                    // position onto its own area.
                    mIAutoFocus.autoFocus(event,getWidth(),getHeight());
                }
                break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                break;
            // Any second pointer marks the current gesture as multi-finger until the last finger
            // lifts.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() > 1){
                    isFocusByFinger = false;
                }
                break;
            default:
                return super.onTouchEvent(event);
        }
        return true;
    }

    public void isShowFocus(boolean focus) {
        // Clearing first cancels any pending reset and idles the frame, so showing the view again
        // starts with nothing drawn.
        mFocusListener.clear();
        if (focus) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

    public void setIAutoFocus(IAutoFocus iAutoFocus) {
        mIAutoFocus = iAutoFocus;
    }

    /**
     * When null, taps still move the frame center but no focus request is made.
     */
    private IAutoFocus mIAutoFocus;
    /**
     * When null, pinches change nothing.
     */
    private IZoom mIZoom;

    public void setIZoom(IZoom izoom){
        mIZoom = izoom;
    }

    public FocusListener getFocusLisenter() {
        return mFocusListener;
    }
}
