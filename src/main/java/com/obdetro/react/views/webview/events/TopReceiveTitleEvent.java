/*
 * Sends one web view's page title to the script side as a topReceiveTitle event.
 */
package com.obdetro.react.views.webview.events;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class TopReceiveTitleEvent extends Event<TopReceiveTitleEvent> {

  public static final String EVENT_NAME = "topReceiveTitle";
  private WritableMap mEventData = Arguments.createMap();

  public TopReceiveTitleEvent(int viewId, String title) {
    super(viewId);
    mEventData.putString("title", title);
  }

  @Override
  public void dispatch(RCTEventEmitter rctEventEmitter) {
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), mEventData);
  }

  /**
   * Turning coalescing off delivers every title change even when several arrive in quick
   * succession, so the zero key below plays no part in merging.
   */
  @Override
  public boolean canCoalesce() {
    return false;
  }

  @Override
  public short getCoalescingKey() {
    return 0;
  }

  @Override
  public String getEventName() {
    return EVENT_NAME;
  }
}
