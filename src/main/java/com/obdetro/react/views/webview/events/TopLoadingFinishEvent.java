/*
 * Carries the end of a page load to JS as topLoadingFinish on the view's tag. The web view manager
 * sends it when a page finishes and also when a load fails. At dispatch it hands over the map
 * given at construction, held by reference.
 */
package com.obdetro.react.views.webview.events;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * A page finished loading, with {target, url, loading, title, canGoBack, canGoForward}.
 */
public class TopLoadingFinishEvent extends Event<TopLoadingFinishEvent> {
  public static final String EVENT_NAME = "topLoadingFinish";

  private final WritableMap mEventData;

  public TopLoadingFinishEvent(int viewId, WritableMap eventData) {
    super(viewId);
    mEventData = eventData;
  }

  @Override
  public String getEventName() {
    return EVENT_NAME;
  }

  @Override
  public void dispatch(RCTEventEmitter rctEventEmitter) {
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), mEventData);
  }
}
