/*
 * Draws a 3 x 3 lock grid and turns one touch stroke into an ordered list of cells, reported
 * through OnPatternListener. onTouchEvent hit-tests each DOWN and MOVE point with hitCell. For
 * each new cell, addCell first takes in any skipped middle cell, then marks the cell in mChosen
 * and appends it to mPattern. UP hands a copy of mPattern to onPatternDetected. onDraw reads
 * mPattern, mChosen, mDisplayMode and the last touch point, so the setters and onTouchEvent end in
 * invalidate. Grid geometry is recomputed from the current size and scales on each call, never
 * cached.
 */
package com.obdetro.react.views.lockpattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A 3 x 3 grid of buttons, each an outer and an inner circle, that the user joins with one stroke.
 * Joined buttons show the selected colours, and after setDisplayMode(Wrong) the wrong ones; the
 * line follows the finger until it lifts, when the pattern is reported. Sizes are in dp.
 */
public class LockPatternView extends View {

    /**
     * Only the colours of chosen cells and of the line depend on this; Wrong lasts until
     * clearPattern, which the next touch down calls.
     */
    public enum DisplayMode {
        Correct, Wrong
    }

    /**
     * For one stroke the calls come in this order: onPatternCleared and onPatternStart on DOWN,
     * onPatternCellAdded once per cell including any taken-in middle cell, then onPatternDetected
     * on UP if the pattern has cells; CANCEL gives onPatternCleared instead. Each list passed is a
     * fresh copy, so it does not change as the stroke goes on.
     */
    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * The nine instances are made once in the constructor and reused for every stroke, so the same
     * grid position always yields the same Cell object.
     */
    public static class Cell {
        private final int mRow;
        private final int mColumn;

        Cell(int row, int column) {
            mRow = row;
            mColumn = column;
        }

        public int getRow() {
            return mRow;
        }

        public int getColumn() {
            return mColumn;
        }
    }

    private static final int SIZE = 3;
    /**
     * DEFAULT, SELECTED and WRONG index the rows of mColors.
     */
    private static final int DEFAULT = 0;
    private static final int SELECTED = 1;
    private static final int WRONG = 2;

    /** Per state: outer line, outer fill, inner line, inner fill. */
    private final int[][] mColors = {
            {0xFF9E9E9E, Color.TRANSPARENT, 0xFF9E9E9E, Color.TRANSPARENT},
            {0xFF2196F3, 0x332196F3, 0xFF2196F3, 0xFF2196F3},
            {0xFFF44336, 0x33F44336, 0xFFF44336, 0xFFF44336}};
    /**
     * The whole connecting line takes one of these two colours, chosen by mDisplayMode, not by
     * cell.
     */
    private int mSelectedArrowColor = 0xFF2196F3;
    private int mWrongArrowColor = 0xFFF44336;
    /**
     * Widths are in dp and multiplied by the display density in onDraw; 3 at density 2 draws a 6
     * px line.
     */
    private float mArrowWidth = 3;
    private float mInnerCircleWidth = 1;
    private float mOuterCircleWidth = 1;
    /**
     * With these defaults a 300 x 600 px view gets 100 px grid cells, a 30 px outer radius and a 9
     * px inner radius.
     */
    private float mScale = 1f;
    private float mCircleScale = 0.6f;
    private float mOuterInnerCircleScale = 0.3f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Cell[][] mCells = new Cell[SIZE][SIZE];
    /**
     * mChosen mirrors mPattern as a lookup, so a cell joins a pattern at most once; both are
     * filled in addCell and cleared in clearPattern.
     */
    private final boolean[][] mChosen = new boolean[SIZE][SIZE];
    private final List<Cell> mPattern = new ArrayList<>();
    private OnPatternListener mListener;
    private DisplayMode mDisplayMode = DisplayMode.Correct;
    /**
     * True from DOWN until UP or a clear; while it is set, onDraw also draws the line from the
     * last cell to the finger.
     */
    private boolean mInProgress;
    private float mTouchX;
    private float mTouchY;

    public LockPatternView(Context context) {
        super(context);
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                mCells[row][column] = new Cell(row, column);
            }
        }
    }

    public void setOnPatternListener(OnPatternListener listener) {
        mListener = listener;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        // The pattern is left as it is, so a finished pattern can be marked wrong and stays drawn
        // in the wrong colours.
        mDisplayMode = displayMode;
        invalidate();
    }

    public void clearPattern() {
        // Resets the pattern, the chosen cells, the display mode and the stroke flag, and tells
        // the listener even when nothing was drawn.
        mPattern.clear();
        for (boolean[] row : mChosen) {
            Arrays.fill(row, false);
        }
        mDisplayMode = DisplayMode.Correct;
        mInProgress = false;
        invalidate();
        if (mListener != null) {
            mListener.onPatternCleared();
        }
    }

    public void setDefaultOuterCircleColor(int color) { setColor(DEFAULT, 0, color); }

    public void setDefaultOuterCircleFillColor(int color) { setColor(DEFAULT, 1, color); }

    public void setDefaultInnerCircleColor(int color) { setColor(DEFAULT, 2, color); }

    public void setDefaultInnerCircleFillColor(int color) { setColor(DEFAULT, 3, color); }

    public void setSelectedOuterCircleColor(int color) { setColor(SELECTED, 0, color); }

    public void setSelectedOuterCircleFillColor(int color) { setColor(SELECTED, 1, color); }

    public void setSelectedInnerCircleColor(int color) { setColor(SELECTED, 2, color); }

    public void setSelectedInnerCircleFillColor(int color) { setColor(SELECTED, 3, color); }

    public void setWrongOuterCircleColor(int color) { setColor(WRONG, 0, color); }

    public void setWrongOuterCircleFillColor(int color) { setColor(WRONG, 1, color); }

    public void setWrongInnerCircleColor(int color) { setColor(WRONG, 2, color); }

    public void setWrongInnerCircleFillColor(int color) { setColor(WRONG, 3, color); }

    public void setSelectedArrowColor(int color) {
        mSelectedArrowColor = color;
        invalidate();
    }

    public void setWrongArrowColor(int color) {
        mWrongArrowColor = color;
        invalidate();
    }

    public void setArrowWidth(int width) {
        mArrowWidth = width;
        invalidate();
    }

    public void setInnerCircleWidth(float width) {
        mInnerCircleWidth = width;
        invalidate();
    }

    public void setOuterCircleWidth(float width) {
        mOuterCircleWidth = width;
        invalidate();
    }

    /**
     * The share of the view's shorter side that the grid takes.
     */
    public void setScale(float scale) {
        mScale = scale;
        invalidate();
    }

    /**
     * The outer circle's diameter as a share of a grid cell.
     */
    public void setCircleScale(float scale) {
        mCircleScale = scale;
        invalidate();
    }

    /**
     * The inner circle's radius as a share of the outer one's.
     */
    public void setOuterInnerCircleScale(float scale) {
        mOuterInnerCircleScale = scale;
        invalidate();
    }

    private void setColor(int state, int part, int color) {
        mColors[state][part] = color;
        invalidate();
    }

    private float cellSize() {
        // The shorter view side times mScale, split in three: a 300 x 600 px view at scale 1 gives
        // 100.
        return Math.min(getWidth(), getHeight()) * mScale / SIZE;
    }

    private float centerX(int column) {
        // The grid is centred in the view: with 100 px cells in that view, centerX(0) is (300 -
        // 300) / 2 + 50 = 50 and centerY(0) is (600 - 300) / 2 + 50 = 200.
        return (getWidth() - cellSize() * SIZE) / 2 + cellSize() * (column + 0.5f);
    }

    private float centerY(int row) {
        return (getHeight() - cellSize() * SIZE) / 2 + cellSize() * (row + 0.5f);
    }

    private Cell hitCell(float x, float y) {
        // Returns the first cell whose outer circle holds the point, or null between buttons;
        // neighbouring circles cannot overlap while mCircleScale is at most 1, as their centres
        // lie one cell apart.
        float radius = cellSize() * mCircleScale / 2;
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                if (Math.hypot(x - centerX(column), y - centerY(row)) <= radius) {
                    return mCells[row][column];
                }
            }
        }
        return null;
    }

    private void addCell(Cell cell) {
        if (!mPattern.isEmpty()) {
            // A straight move over a button between two others takes that button in too.
            Cell last = mPattern.get(mPattern.size() - 1);
            // The middle cell is added first by recursion, so mPattern keeps the drawn order: from
            // (0,0) to (2,2) both steps are 2 and (1,1) goes in before (2,2). Steps of -2 work the
            // same, since -2 % 2 is 0 in Java, and a step such as (0,0) to (2,1) adds no middle.
            int rowStep = cell.mRow - last.mRow;
            int columnStep = cell.mColumn - last.mColumn;
            if (rowStep % 2 == 0 && columnStep % 2 == 0) {
                Cell middle = mCells[last.mRow + rowStep / 2][last.mColumn + columnStep / 2];
                // A middle cell already chosen keeps its earlier place in the pattern.
                if (!mChosen[middle.mRow][middle.mColumn]) {
                    addCell(middle);
                }
            }
        }
        // The cell is marked and appended before the listener is told, so the copy it gets ends
        // with this cell.
        mChosen[cell.mRow][cell.mColumn] = true;
        mPattern.add(cell);
        if (mListener != null) {
            mListener.onPatternCellAdded(new ArrayList<>(mPattern));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view leaves the touch unconsumed and keeps its current pattern.
        if (!isEnabled()) {
            return false;
        }
        // Stored for every action so onDraw can draw the trailing line to the finger.
        mTouchX = event.getX();
        mTouchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each stroke starts empty and in Correct mode, which also ends a Wrong display
                // left from the last pattern.
                clearPattern();
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                mInProgress = true;
                if (mListener != null) {
                    mListener.onPatternStart();
                }
                // fall through: the first touch may already be on a button
            case MotionEvent.ACTION_MOVE:
                Cell cell = hitCell(mTouchX, mTouchY);
                // Passing over a button already chosen adds nothing.
                if (cell != null && !mChosen[cell.mRow][cell.mColumn]) {
                    addCell(cell);
                }
                break;
            case MotionEvent.ACTION_UP:
                // The pattern stays drawn after UP until the next DOWN or clearPattern; only the
                // trailing line goes.
                mInProgress = false;
                if (!mPattern.isEmpty() && mListener != null) {
                    mListener.onPatternDetected(new ArrayList<>(mPattern));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled stroke is dropped, not reported.
                clearPattern();
                break;
        }
        invalidate();
        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        boolean wrong = mDisplayMode == DisplayMode.Wrong;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(mArrowWidth * density);
        mPaint.setColor(wrong ? mWrongArrowColor : mSelectedArrowColor);
        // Lines are drawn before the circles, so each button is painted over the line ends that
        // meet at its centre.
        for (int i = 1; i < mPattern.size(); i++) {
            Cell from = mPattern.get(i - 1);
            Cell to = mPattern.get(i);
            canvas.drawLine(centerX(from.mColumn), centerY(from.mRow), centerX(to.mColumn), centerY(to.mRow), mPaint);
        }
        if (mInProgress && !mPattern.isEmpty()) {
            Cell last = mPattern.get(mPattern.size() - 1);
            canvas.drawLine(centerX(last.mColumn), centerY(last.mRow), mTouchX, mTouchY, mPaint);
        }
        float outer = cellSize() * mCircleScale / 2;
        // The inner radius is a share of the outer one: 30 px times 0.3 gives 9 px.
        float inner = outer * mOuterInnerCircleScale;
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                // Unchosen cells use DEFAULT in either mode; chosen ones use WRONG in Wrong mode
                // and SELECTED otherwise.
                int[] colors = mColors[!mChosen[row][column] ? DEFAULT : wrong ? WRONG : SELECTED];
                drawCircle(canvas, centerX(column), centerY(row), outer, colors[0], colors[1], mOuterCircleWidth * density);
                drawCircle(canvas, centerX(column), centerY(row), inner, colors[2], colors[3], mInnerCircleWidth * density);
            }
        }
    }

    private void drawCircle(Canvas canvas, float x, float y, float radius, int lineColor, int fillColor, float lineWidth) {
        // Fill first, then the outline at the same radius, so the outline sits on top of the fill.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(fillColor);
        canvas.drawCircle(x, y, radius, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(lineWidth);
        mPaint.setColor(lineColor);
        canvas.drawCircle(x, y, radius, mPaint);
    }
}
