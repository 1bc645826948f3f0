package com.garronix.c;

import java.util.Map;

/**
 * A message from a push channel: its id, its notification id and its fields.
 */
public class PushMessage {
    private String messageId;
    /**
     * Stays 0 until it is set.
     */
    private int notifyId;
    /**
     * Null until it is set. The setter keeps the given map as it is, without a copy.
     */
    private Map<String, String> extras;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public int getNotifyId() {
        return notifyId;
    }

    public void setNotifyId(int notifyId) {
        this.notifyId = notifyId;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }
}
