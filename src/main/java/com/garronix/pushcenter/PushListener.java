/*
 * Receives push events from MessageCenter, each tagged with the push type that produced it.
 */
package com.garronix.pushcenter;

/**
 * 推送监听器
 */
public interface PushListener {
    //透传消息
    void onReceiveMessage(String pushType, Message message);

    void onNotificationMessageArrived(String pushType, Message message);

    void onNotificationMessageClicked(String pushType, Message message);

    void onCommandResult(String pushType, PushCommand commandResult);
}
