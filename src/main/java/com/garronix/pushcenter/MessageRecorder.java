/*
 * Stores messages in a database capped near MAX_COUNT rows and answers whether a message is
 * already stored.
 */
package com.garronix.pushcenter;

import android.content.Context;

import com.garronix.pushcenter.database.MessageDataBase;

/**
 * 记录消息
 */
public class MessageRecorder {

    private static final int NO_INIT = -1;
    private static final int MAX_COUNT = 1000;
    private MessageDataBase mMessageDataBase;
    /**
     * Row count cached after the first recorder call; it stays NO_INIT until then.
     */
    private int mCount = NO_INIT;

    public MessageRecorder(Context context) {
        mMessageDataBase = new MessageDataBase(context);
    }

    public void recorder(Message message) {
        if (mCount == NO_INIT) {
            mCount = mMessageDataBase.getMessageCount();
        }
        mMessageDataBase.recordMessage(message);
        mCount++;
        // When an insert pushes the count past 1000, remove100Message runs and the count is read
        // back from the database rather than assumed.
        if (mCount > MAX_COUNT) {
            mMessageDataBase.remove100Message();
            mCount = mMessageDataBase.getMessageCount();
        }
    }

    public boolean isArrivedMessage(Message message) {
        return mMessageDataBase.isArrivedMessage(message);
    }
}
