/*
 * Holds the integer event types that the QP update flow sends and filters on the RxBus. Each value
 * is fetched once, when the class initializes, from KeyGenerator.getUniqueKey with a label.
 * Subscribers match RxEvent.type against these values with ==.
 */
package com.obdetro.reswizard.rxevent;

import com.evsafen.sdk.rxbus.KeyGenerator;

/**
 * A new event needs its own constant here. For example, SHOULD_UPDATE_QP carries a list of the
 * longest package timeout, the update packages and their text dump.
 */
public class EventConst {
    /**
     * 开始请求QP信息的事件
     */
    public final static int START_REQUEST_QP_INFOS = KeyGenerator.getUniqueKey("开始请求QP信息");
    /**
     * 更新loadingView的loading阶段进度条
     */
    public final static int UPDATE_QP_LOADING_PROGRESS = KeyGenerator.getUniqueKey("更新进度条");
    /**
     * 请求离线包信息失败
     */     
    public final static int REQUEST_QP_INFOS_FAILED = KeyGenerator.getUniqueKey("请求离线包失败");
    /**
     * 有可更新的QP，携带等待下载的时长
     */
    public final static int SHOULD_UPDATE_QP = KeyGenerator.getUniqueKey("等待QP的下载时长");
    /**
     * 没有可更新的QP
     */
    public final static int UPDATE_NO_QP = KeyGenerator.getUniqueKey("没有可更新的QP");
    /**
     * 包下载失败
     */
    public final static int DOWNLOAD_QP_FAILURE = KeyGenerator.getUniqueKey("QP下载失败");
    /**
     * QP包准备完毕
     */
    public final static int PREPARE_QP_SUCCESS = KeyGenerator.getUniqueKey("QP准备完毕");
    /**
     * QP包替换成功
     */
    public final static int REPLACE_QP_SUCCESS = KeyGenerator.getUniqueKey("替换成功");
    /**
     * 开始强更
     */
    public final static int START_FORCE_UPDATE_QP = KeyGenerator.getUniqueKey("开始强更");
    /**
     * 结束强更
     */
    public final static int FINISH_FORCE_UPDATE_QP = KeyGenerator.getUniqueKey("结束强更");
    /**
     * 开始请求下一轮QP
     */
    public final static int REQUEST_QP_INFO = KeyGenerator.getUniqueKey("请求更新QP");
    /**
     * 一次QP请求的生命周期结束
     */
    public final static int REQUEST_FINISHED = KeyGenerator.getUniqueKey("一次QP请求的生命周期结束");
}
