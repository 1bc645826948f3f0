package com.obdetro.react.views.hywebview.plugin;

/**
 * Plugins are created lazily with a no-arg constructor and receive messages on the main thread.
 */
public interface HyPlugin {

    /**
     * 接收消息
     *
     * @param response
     * @param handlerName
     */
    void receiveJsMsg(JSResponse response, String handlerName);

    /**
     * 插件创建完成
     */
    void onCreate();

    /**
     * 插件销毁
     */
    void onDestroy();
}
