package com.google.android.cameraview;

/**
 * States of the focus frame; only STATE_IDLE draws nothing.
 */
public enum FocusStatus {
    STATE_IDLE,//等待对焦
    STATE_FOCUSING,//正在对焦
    STATE_SUCCESS,//对焦成功
    STATE_FAIL//对焦失败
}
