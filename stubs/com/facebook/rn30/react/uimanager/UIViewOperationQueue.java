// Stand-in for the rn30 layer (the maker's repackaged React Native 0.30 UI layer on the 0.63 bridge): the UI operation queue, handed on to the RN 0.63 one.
package com.facebook.rn30.react.uimanager;

public class UIViewOperationQueue {

    private final com.facebook.react.uimanager.UIViewOperationQueue mOperationsQueue;

    public UIViewOperationQueue(com.facebook.react.uimanager.UIViewOperationQueue operationsQueue) {
        mOperationsQueue = operationsQueue;
    }

    public void enqueueUpdateExtraData(int reactTag, Object extraData) {
        mOperationsQueue.enqueueUpdateExtraData(reactTag, extraData);
    }
}
