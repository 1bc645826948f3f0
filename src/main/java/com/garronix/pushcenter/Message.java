/*
 * Plain data holder that a push channel fills through the setters and MessageCenter reads through
 * the getters; toString prints every field for the logs. Only messageId, title, description,
 * content and extra have getters, so the other fields can be seen only through toString.
 */
package com.garronix.pushcenter;

import java.util.HashMap;
import java.util.Map;

/**
 * A push message as every push channel hands it to MessageCenter. The server's own fields
 * (projectId, clientCallback, notifyId, packageUpdated ...) travel in the extras.
 */
public class Message {
    private String messageId;
    private String alias;
    private String category;
    private String title;
    private String description;
    private String content;
    private int messageType;
    private boolean arrived;
    private boolean notified;
    /**
     * Notification id, separate from messageType and notifyType; like the other ints it is 0 when
     * never set.
     */
    private int notifyId;
    private int notifyType;
    /**
     * Starts as an empty map, so getExtra returns null only after setExtra(null).
     */
    private Map<String, String> extra = new HashMap<>();

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public void setArrived(boolean arrived) {
        this.arrived = arrived;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public void setNotifyId(int notifyId) {
        this.notifyId = notifyId;
    }

    public void setNotifyType(int notifyType) {
        this.notifyType = notifyType;
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    public void setExtra(Map<String, String> extra) {
        // The given map is stored, not copied, so the caller's later changes show through.
        this.extra = extra;
    }

    @Override
    public String toString() {
        // Fields are printed raw: unset strings appear as "null", and extra uses the map's own
        // toString.
        return "Message{messageId=" + messageId + ", alias=" + alias + ", category=" + category
                + ", title=" + title + ", description=" + description + ", content=" + content
                + ", messageType=" + messageType + ", arrived=" + arrived + ", notified=" + notified
                + ", notifyId=" + notifyId + ", notifyType=" + notifyType + ", extra=" + extra + "}";
    }
}
