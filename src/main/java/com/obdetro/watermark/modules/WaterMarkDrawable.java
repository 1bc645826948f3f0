/*
 * A Drawable that tiles one text string over its bounds in rows rotated 30 degrees
 * counter-clockwise, getting the text from a listener on every draw. An optional background colour
 * is filled first. If the listener is unset or returns null or an empty string, only that fill
 * happens. Colour, background and text size are plain fields read during draw, so a setter shows
 * up on the next draw.
 */
package com.obdetro.watermark.modules;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.evsafen.sdk.uelogutil.ULStringUtils;

public class WaterMarkDrawable extends Drawable {
    /**
     * Asked for its value on every draw, so the text can change without replacing the drawable.
     */
    public interface GetValueLisenter{
        String getValue();
    }

    private Paint mPaint = new Paint();
    private GetValueLisenter mGetValueLisenter;

    private int mColor;
    private int mBackgroundColor;
    private int textSize;
    private String currentStr;


    private static final int DEFOULT_TEXT_SIZE = 30;

    /**
     * A background of 0 means no fill, because draw skips the fill when it is zero.
     */
    public WaterMarkDrawable(int color, int backgroundColor) {
        this.mColor = color;
        this.mBackgroundColor = backgroundColor;
        textSize = DEFOULT_TEXT_SIZE;
    }


    public WaterMarkDrawable(int color) {
        this(color, 0);
    }

    @Override
    public void draw(Canvas canvas) {
        // Right and bottom serve as width and height; they are equal to them when the bounds start
        // at the origin.
        int width = getBounds().right;//获取水印的右边界
        int height = getBounds().bottom;//获取水印的下边界

        if (mBackgroundColor != 0)//设置背景色
            canvas.drawColor(mBackgroundColor);
        //设置水印文字
        String text = null;
        if (mGetValueLisenter != null){
            text  = mGetValueLisenter.getValue();
        }
        // An unset listener and a null value both end up as the empty string, which stops drawing
        // after the background.
        text = ULStringUtils.nullToEmpty(text);
        if (text.equals("")){
            return;
        }
        mPaint.setColor(mColor);//设置颜色
        mPaint.setAntiAlias(true);//去除锯齿
        mPaint.setTextSize(textSize);//设置字体大小
        // The save before rotating lets the restore at the end undo the rotation for anything
        // drawn on this canvas afterwards.
        canvas.save();//保存当前状态
        //水印逆时针旋转30度
        canvas.rotate(-30);
        //获取文字的宽度
        float textWidth = mPaint.measureText(text);
        //行间距
        int mInterval = Math.max(1, height / 10);
        //记录总共绘制水印的行数
        int count = 0;
        //旋转后画布边界会偏移，所以在扩大后的范围内绘制
        for (int positionY = mInterval; positionY < height * 2; positionY += mInterval, count++) {
            //奇数行向右错开一个文字宽度，同一行文字之间间隔一个文字宽度
            for (float positionX = -width + count % 2 * textWidth; positionX < width * 2; positionX += 2 * textWidth) {
                // Rows and columns cover twice the bounds because rotation moves text outside
                // them. With height 500 the spacing is 50, giving rows at y = 50 through 950. With
                // width 300 and a text width of 100, even rows start at x = -300 and odd rows at
                // -200, each stepping by 200.
                canvas.drawText(text, positionX, positionY, mPaint);
            }
        }
        canvas.restore();//恢复状态
    }

    public int getTextSize() {
        return textSize;
    }

    /**
     * Text size is in pixels and nothing invalidates here, so it appears on the next draw.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setGetValueLisenter(GetValueLisenter getValueLisenter) {
        this.mGetValueLisenter = getValueLisenter;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }
}
