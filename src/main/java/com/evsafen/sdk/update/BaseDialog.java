/*
 * Sizes custom-styled dialogs relative to the screen: the constructor caches the window manager,
 * display and inflater, then asks the subclass for its content view, and show() resizes the window
 * once it is showing.
 */
package com.evsafen.sdk.update;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

/**
 * Base Dialog
 * 
 */
public abstract class BaseDialog extends Dialog {

    protected LayoutInflater mInflater;

    private WindowManager mWindowManager;

    private Display mDisplay;

    private static final float DEFAULT_HEIGHT_PERCENT = 0.0f;

    private static final float DEFAULT_WIDTH_PERCENT = 0.8f;

    protected abstract View initView();

    /**
     * The inflater must be set before initView() runs here, because subclasses inflate their
     * layouts with it during this super constructor.
     */
    public BaseDialog(Context context) {
        super(context, R.style.CustomDialog);
        this.mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        this.mDisplay = mWindowManager.getDefaultDisplay();
        this.mInflater = LayoutInflater.from(context);
        setContentView(initView());
    }

    public void showDialog() {
        this.show(DEFAULT_HEIGHT_PERCENT, DEFAULT_WIDTH_PERCENT);
    }

    /**
     * Width is display width times widthPersent, e.g. 1080 px at 0.8 gives 864; a nonzero
     * heightPercent is also scaled from the display width, while 0 keeps the layout height.
     * Attributes are changed after super.show(), once the window is showing.
     */
    public void show(float heightPercent, float widthPersent) {
        super.show();
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.width = (int)(this.mDisplay.getWidth() * widthPersent);

        if (heightPercent != 0.0f) {
            lp.height = (int)(this.mDisplay.getWidth() * heightPercent);
        }

        this.getWindow().setAttributes(lp);
    }

    public interface BaseDialogClickListener {
        public interface OnTopListener {
            void onClick();
        }

        public interface OnBottomListener {
            void onClick();
        }

        public interface OnCancelListener {
            void onClick();
        }

        public interface OnDimissListener {
            void onClick();
        }
    }
}
