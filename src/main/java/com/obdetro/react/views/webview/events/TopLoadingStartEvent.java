package com.obdetro.react.views.webview.events;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * A page began loading (or the history moved to another page), with {target, url, loading, title, canGoBack, canGoForward}.
 */
public class TopLoadingStartEvent extends Event<TopLoadingStartEvent> {
  /**
   * Sent from onPageStarted for every page load.
   */
  public static final String EVENT_NAME = "topLoadingStart";

  private final WritableMap mEventData;

  public TopLoadingStartEvent(int viewId, WritableMap eventData) {
    super(viewId);
    mEventData = eventData;
  }

  @Override
  public String getEventName() {
    return EVENT_NAME;
  }

  @Override
  public void dispatch(RCTEventEmitter rctEventEmitter) {
    // The stored map is sent as given, without copying.
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), mEventData);
  }
}
