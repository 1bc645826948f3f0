/*
 * Sends a web view's load progress to the script side as a topProgressChange event carrying one
 * progress value.
 */
package com.obdetro.react.views.webview.events;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class TopProgressChangeEvent extends Event<TopProgressChangeEvent> {
  public static final String NAME = "topProgressChange";

  private final short mCoalescingKey;
  private WritableMap mEventData;

  public TopProgressChangeEvent(int viewId, int progress) {
    super(viewId);
    // Progress 100 gets key 1 and every other value gets key 0. The dispatcher may therefore merge
    // intermediate events, so 30 then 60 can collapse to 60, while keeping the final 100 event
    // apart from them.
    mCoalescingKey = (short) (progress == 100 ? 1 : 0);
    mEventData = Arguments.createMap();
    mEventData.putInt("progress", progress);
  }

  @Override
  public short getCoalescingKey() {
    return mCoalescingKey;
  }

  @Override
  public void dispatch(RCTEventEmitter rctEventEmitter) {
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), mEventData);
  }

  @Override
  public String getEventName() {
    return NAME;
  }
}
