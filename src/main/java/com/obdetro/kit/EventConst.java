/*
 * Holds the integer event types sent on the RxBus during start-up; each one is set when the class
 * loads by KeyGenerator.getUniqueKey with a label. Receivers compare a RxEvent's type with ==, as
 * the application base does when it answers START_INIT_IN_APPLICATION.
 */
package com.obdetro.kit;

import com.evsafen.sdk.rxbus.KeyGenerator;

/**
 * Event type keys of the start flow, each taken from KeyGenerator.getUniqueKey at class load, so
 * they never collide with the reswizard keys.
 */
public class EventConst {
    /**
     * These are not compile-time constants, since each is set by a method call, so they cannot be
     * case labels in a switch; compare them with == instead.
     */
    public final static int START_FLOW = KeyGenerator.getUniqueKey("开始启动流程");
    /**
     * The application base class filters for this type and answers with FINISHED_IN_APPLICATION
     * after a 100 ms delay.
     */
    public final static int START_INIT_IN_APPLICATION = KeyGenerator.getUniqueKey("请求等待Application初始化");
    public final static int FINISH_INIT_IN_APPLICATION = KeyGenerator.getUniqueKey("启动流程确认Application初始化完毕");
    /**
     * The application base class also sends this once on its own after its initializers finish, so
     * a request that arrived earlier still gets an answer.
     */
    public final static int FINISHED_IN_APPLICATION = KeyGenerator.getUniqueKey("Application初始化完毕");
    public final static int LOAD_DEBUG_BUTTON = KeyGenerator.getUniqueKey("加载调试按钮配置");
    public final static int LOAD_DEBUG_BUTTON_SUCCESS = KeyGenerator.getUniqueKey("调试按钮配置加载成功");
    public final static int LOAD_DEBUG_BUTTON_ERROR = KeyGenerator.getUniqueKey("调试按钮配置加载失败");
    public final static int CREATE_JS_ENGINE_CACHED = KeyGenerator.getUniqueKey("预创建JS引擎");
    public final static int INIT_RNX = KeyGenerator.getUniqueKey("初始化RNX引擎");
    public final static int LOADED_RNX_PLATFORM = KeyGenerator.getUniqueKey("RNX平台加载完毕");
    public final static int LOADED_BUSIESS_QP = KeyGenerator.getUniqueKey("业务离线包加载完毕");
    public final static int LOAD_RNX_SUCCESS = KeyGenerator.getUniqueKey("RNX加载成功");
    public final static int LOADING_RNX_ERROR = KeyGenerator.getUniqueKey("RNX加载失败");
    public final static int CREATE_ROOT_VIEW = KeyGenerator.getUniqueKey("创建RootView");
    public final static int INITIALIZED_ROOT_VIEW = KeyGenerator.getUniqueKey("RootView初始化完毕");
    public final static int JUMP_TO_REACT_ACTIVITY = KeyGenerator.getUniqueKey("跳转到React页面");
    public final static int CLEAN_FLOW = KeyGenerator.getUniqueKey("结束启动流程");
    public final static int REACT_ACTIVITY_ON_DISTORY = KeyGenerator.getUniqueKey("React页面销毁");
    public final static int REACT_ACTIVITY_ON_ACTIVITY_RESULT = KeyGenerator.getUniqueKey("React页面收到ActivityResult");
}
