/*
 * Draws an animated circular progress indicator that redraws itself about every 5 ms. While
 * loading, the two ends of an arc move around the circle at different speeds, so the arc grows and
 * shrinks as it turns. setSuccess or setFailed switch the state, the arc closes into a full
 * circle, and then a check mark or a cross is traced a little each frame until the state becomes
 * DONE. onMeasure must run before either setter, because both copy their start points from the
 * geometry computed there.
 */
package com.obdetro.react.views.progressview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class AliProgressView extends View {
    private static final int DEFAULT_PAINT_COLOR = -16728876;
    private static final float DEFAULT_STROKE_WIDTH = 5.0f;
    /**
     * Values of mStatus: LOADING is the start state, the setters move to SUCCESS or FAILED, and
     * the path updaters move to DONE once the mark is complete.
     */
    private static final int DONE = 3;
    private static final int FAILED = 2;
    private static final int LOADING = 0;
    /**
     * Gap limits in percent: above 95 the foot starts catching up, and below 5 the head leads
     * again, so the arc swings between about 5 and 95 percent of the circle.
     */
    private static final int MAX_LOADING_PROGRESS_DIFF = 95;
    private static final int MAX_PROGRESS = 100;
    private static final int MIN_LOADING_PROGRESS_DIFF = 5;
    private static final int SUCCESS = 1;
    private float mFailedDeltaX;
    private float mFailedDeltaY;
    /**
     * Corners of the cross: 1 top-left, 2 bottom-right, 3 bottom-left, 4 top-right; the strokes
     * run from 1 to 2 and from 3 to 4.
     */
    private PointF mFailedPoint1;
    private PointF mFailedPoint2;
    private PointF mFailedPoint3;
    private PointF mFailedPoint4;
    private boolean mIsChasing;
    private Paint mPaint;
    private int mPaintColor = DEFAULT_PAINT_COLOR;
    /**
     * Current pen positions, advanced each frame and appended to the two result paths.
     */
    private PointF mPathPoint1;
    private PointF mPathPoint2;
    /**
     * Arc ends in percent of the circle, kept in 0 to 99 while loading; after a result is set the
     * head climbs to 100 or 101 with the foot at 0.
     */
    private int mProgressFoot;
    private int mProgressHead;
    private RectF mRectForCircle;
    private Path mResultPath1;
    private Path mResultPath2;
    private float mStrokeWidth = DEFAULT_STROKE_WIDTH;
    private int mStatus = LOADING;
    private float mSuccessDeltaX;
    private float mSuccessDeltaY;
    private PointF mSuccessPoint1;
    private PointF mSuccessPoint2;
    private PointF mSuccessPoint3;

    public AliProgressView(Context context) {
        super(context);
        init();
    }

    public AliProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AliProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        this.mPaint = new Paint();
        this.mPaint.setColor(this.mPaintColor);
        this.mPaint.setStrokeWidth(this.mStrokeWidth);
        this.mPaint.setStyle(Paint.Style.STROKE);
        this.mPaint.setAntiAlias(true);
        this.mRectForCircle = new RectF();
        this.mResultPath1 = new Path();
        this.mResultPath2 = new Path();
        this.mPathPoint1 = new PointF();
        this.mPathPoint2 = new PointF();
        this.mSuccessPoint1 = new PointF();
        this.mSuccessPoint2 = new PointF();
        this.mSuccessPoint3 = new PointF();
        this.mFailedPoint1 = new PointF();
        this.mFailedPoint2 = new PointF();
        this.mFailedPoint3 = new PointF();
        this.mFailedPoint4 = new PointF();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        float centerX = (float) (getMeasuredWidth() / 2);
        float centerY = (float) (getMeasuredHeight() / 2);
        // Example: a 200 by 300 view gives center (100, 150) and radius 100 - 5 = 95, so the
        // stroke becomes 4.75; odd sizes lose half a pixel to integer division.
        float radius = getMeasuredWidth() < getMeasuredHeight() ? centerX - this.mStrokeWidth : centerY - this.mStrokeWidth;
        this.mPaint.setStrokeWidth(radius / 20.0f);
        this.mRectForCircle.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        this.mSuccessPoint1.set(centerX - ((2.0f * radius) / 3.0f), centerY);
        this.mSuccessPoint2.set(centerX - (radius / 6.0f), centerY + (radius / 2.0f));
        this.mSuccessPoint3.set(centerX + ((2.0f * radius) / 3.0f), centerY - (radius / 4.0f));
        // Both deltas equal radius / 60, so the check strokes run at 45 degrees and the first leg
        // takes 30 frames.
        this.mSuccessDeltaX = (this.mSuccessPoint2.x - this.mSuccessPoint1.x) / 30.0f;
        this.mSuccessDeltaY = (this.mSuccessPoint2.y - this.mSuccessPoint1.y) / 30.0f;
        this.mFailedPoint1.set(centerX - (radius / 2.0f), centerY - (radius / 2.0f));
        this.mFailedPoint2.set((radius / 2.0f) + centerX, centerY + (radius / 2.0f));
        this.mFailedPoint3.set(this.mFailedPoint1.x, this.mFailedPoint2.y);
        this.mFailedPoint4.set(this.mFailedPoint2.x, this.mFailedPoint1.y);
        // Both deltas equal radius / 30, so each diagonal of the cross takes about 30 frames.
        this.mFailedDeltaX = (this.mFailedPoint2.x - this.mFailedPoint1.x) / 30.0f;
        this.mFailedDeltaY = (this.mFailedPoint2.y - this.mFailedPoint1.y) / 30.0f;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Chase state is checked before the ends move, and the mark is traced only once the head
        // reaches 100, which means the circle is closed.
        updateChaseStatus();
        updateProgress();
        drawArc(canvas);
        if (canDrawResult()) {
            switch (this.mStatus) {
                case SUCCESS:
                    updateSuccessPath();
                    drawSuccess(canvas);
                    break;
                case FAILED:
                    updateFailedPath();
                    drawFailed(canvas);
                    break;
            }
        }
        if (this.mStatus != DONE) {
            // About 5 ms between frames while loading or drawing a result; after DONE the view
            // stops scheduling itself.
            postInvalidateDelayed(5);
        }
    }

    private void updateChaseStatus() {
        if (this.mStatus == LOADING) {
            // Gap from foot to head around the circle; example: head 3 and foot 97 give (3 - 97 +
            // 100) % 100 = 6.
            int diff = (this.mProgressHead - this.mProgressFoot + MAX_PROGRESS) % MAX_PROGRESS;
            if (diff > MAX_LOADING_PROGRESS_DIFF) {
                this.mIsChasing = true;
            } else if (diff < MIN_LOADING_PROGRESS_DIFF) {
                this.mIsChasing = false;
            }
        }
    }

    private void updateProgress() {
        if (this.mStatus == LOADING) {
            // While chasing, the foot gains 2 and the head 1 per frame, so the arc shrinks by 1
            // percent each frame; otherwise it grows by 1.
            if (this.mIsChasing) {
                // Both ends wrap at 100, so the difference can go negative after wrapping; it is
                // taken modulo 100 wherever it is read.
                this.mProgressHead = (this.mProgressHead + 1) % MAX_PROGRESS;
                this.mProgressFoot = (this.mProgressFoot + 2) % MAX_PROGRESS;
                return;
            }
            this.mProgressHead = (this.mProgressHead + 2) % MAX_PROGRESS;
            this.mProgressFoot = (this.mProgressFoot + 1) % MAX_PROGRESS;
        } else if ((this.mStatus == SUCCESS || this.mStatus == FAILED) && this.mProgressHead < MAX_PROGRESS) {
            // Steps of 2 from any head below 100 end at 100 or 101, and the foot is pinned to 0 so
            // the arc fills from angle 0.
            this.mProgressHead += 2;
            this.mProgressFoot = 0;
        }
    }

    private void updateSuccessPath() {
        // The first leg runs down-right to the valley's x, and the second mirrors that slope
        // upward; it stops on x alone, so only mSuccessPoint3.x bounds it.
        if (this.mPathPoint1.x < this.mSuccessPoint2.x) {
            this.mPathPoint1.x += this.mSuccessDeltaX;
            this.mPathPoint1.y += this.mSuccessDeltaY;
        } else if (this.mPathPoint1.x < this.mSuccessPoint3.x) {
            this.mPathPoint1.x += this.mSuccessDeltaX;
            this.mPathPoint1.y -= this.mSuccessDeltaY;
        } else {
            this.mStatus = DONE;
        }
        this.mResultPath1.lineTo(this.mPathPoint1.x, this.mPathPoint1.y);
    }

    private void updateFailedPath() {
        // The strokes run one after the other: the second starts only once the first passes the
        // bottom-right corner.
        if (this.mPathPoint1.x < this.mFailedPoint2.x) {
            this.mPathPoint1.x += this.mFailedDeltaX;
            this.mPathPoint1.y += this.mFailedDeltaY;
            this.mResultPath1.lineTo(this.mPathPoint1.x, this.mPathPoint1.y);
        } else if (this.mPathPoint2.x < this.mFailedPoint4.x) {
            this.mPathPoint2.x += this.mFailedDeltaX;
            this.mPathPoint2.y -= this.mFailedDeltaY;
            this.mResultPath2.lineTo(this.mPathPoint2.x, this.mPathPoint2.y);
        } else {
            this.mStatus = DONE;
        }
    }

    private boolean canDrawResult() {
        // While loading, the modulo keeps the head below 100, so this stays false until a result
        // is set.
        return this.mProgressHead >= MAX_PROGRESS;
    }

    // Progress values are percentages of a full circle; convert them to degrees.
    private void drawArc(Canvas canvas) {
        // Example: foot 25 and head 75 give a start of 25 * 360 / 100 = 90 degrees and a sweep of
        // 180; head 10 and foot 90 wrap to a gap of 20, or 72 degrees.
        int diff = this.mProgressHead - this.mProgressFoot;
        diff = diff < 0 ? diff + MAX_PROGRESS : diff;
        canvas.drawArc(this.mRectForCircle, (float) ((this.mProgressFoot * 360) / MAX_PROGRESS), (float) ((diff * 360) / MAX_PROGRESS), false, this.mPaint);
    }

    private void drawSuccess(Canvas canvas) {
        canvas.drawPath(this.mResultPath1, this.mPaint);
    }

    private void drawFailed(Canvas canvas) {
        canvas.drawPath(this.mResultPath1, this.mPaint);
        canvas.drawPath(this.mResultPath2, this.mPaint);
    }

    public void setColor(int color) {
        this.mPaintColor = color;
        this.mPaint.setColor(color);
    }

    /**
     * The paint width set here lasts only until the next onMeasure, which replaces it with radius
     * / 20; the stored value still insets the radius.
     */
    public void setStrokeWidth(float width) {
        this.mStrokeWidth = width;
        this.mPaint.setStrokeWidth(width);
    }

    public void setSuccess() {
        this.mStatus = SUCCESS;
        // Starts the check path at the point measured in onMeasure; updateSuccessPath extends it
        // from here.
        this.mPathPoint1.set(this.mSuccessPoint1);
        this.mResultPath1.moveTo(this.mPathPoint1.x, this.mPathPoint1.y);
    }

    public void setFailed() {
        this.mStatus = FAILED;
        // Each stroke of the cross has its own path and pen, one starting at the top-left corner
        // and the other at the bottom-left.
        this.mPathPoint1.set(this.mFailedPoint1);
        this.mResultPath1.moveTo(this.mPathPoint1.x, this.mPathPoint1.y);
        this.mPathPoint2.set(this.mFailedPoint3);
        this.mResultPath2.moveTo(this.mPathPoint2.x, this.mPathPoint2.y);
    }
}
