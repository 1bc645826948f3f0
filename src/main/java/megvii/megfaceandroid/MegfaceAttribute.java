package megvii.megfaceandroid;

import android.content.Context;

import megvii.megfaceandroid.types.CameraImage;

/**
 *
 * 人脸属性基类
 *
 * 具体的属性功能继承于此类，包括姿态、质量、亮度、双眼睁闭等。
 */
public abstract class MegfaceAttribute {
    /**
     * Log tag shared by the attribute subclasses for their init failure messages.
     */
    protected static final String DEBUG_TAG = "MegfaceAttribute";

    /**
     * Keys for the per-face attribute map; the tracker builds one handler per listed type and
     * rejects any type its switch does not handle.
     */
    public enum MegfaceAttributeType {
        POSE, QUALITY, EYESTATUS, MONO, BRIGHTNESS
    }

    /**
     * 初始化属性
     * @param context
     * @return 是否初始化成功
     */
    public abstract boolean init(Context context);

    /**
     * 获取属性
     *
     * @param face
     */
    public abstract void retrieveAttribute(MegfaceFace face);

    /**
     * 从CameraImage中获取属性
     * @param face
     * @param image
     */
    public abstract void retrieveAttribute(MegfaceFace face, CameraImage image);

    /**
     * 复制属性
     * @return 属性的副本
     */
    public abstract MegfaceAttribute copyAttribute();

    /**
     * 释放
     */
    public abstract void release();

}
