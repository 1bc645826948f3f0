/*
 * Declares a callback that is started and then receives a JSON result.
 */
package com.obdetro.react.views.hywebview.plugin;

import com.fasterxml.jackson.databind.JsonNode;

public interface INativeResponse {

    /**
     * 开始处理回调
     */
    void start();
    /**
     * 接收回调结果
     *
     * @param data
     */
    void receive(JsonNode data);
}
