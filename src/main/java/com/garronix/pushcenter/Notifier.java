/*
 * Callbacks a push channel uses to store its token and to report messages, clicks and command
 * results to the message center.
 */
package com.garronix.pushcenter;

/**
 * 调用这个接口通知用户
 */
public interface Notifier {

    void setToken(String token);

    String getToken();

    //接收到Message 如MIPUSH 的透传消息
    void notifyReceiveMessage(Message message);

    //通知栏消息
    void notifyMessageArrive(Message message);

    //点击消息通知
    void notifyMessageClicked(Message message);

    //命令结果
    void notifyCommandResult(PushCommand result);
}
