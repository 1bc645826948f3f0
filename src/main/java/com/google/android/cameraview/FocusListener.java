package com.google.android.cameraview;

/**
 * Function :对焦状态回调
 */

public interface FocusListener {
    /**
     * Callbacks that drive the focus frame drawn by FocusView; each call also cancels any pending
     * auto-reset.
     */
    void focusStart();//对焦开始

    void focusSuccess();//对焦成功

    void focusFail();//对焦失败

    void clear();//隐藏对焦界面

    void showFocus(boolean bshow);//显示对焦界面
}
