/*
 * Carries a failed page load to JS as topLoadingError on the view's tag. At dispatch it hands over
 * the map it was built with, unchanged and held by reference, so the map should not be changed
 * after construction.
 */
package com.obdetro.react.views.webview.events;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * A page failed to load, with the page fields plus {code, description}.
 */
public class TopLoadingErrorEvent extends Event<TopLoadingErrorEvent> {
  public static final String EVENT_NAME = "topLoadingError";

  private final WritableMap mEventData;

  public TopLoadingErrorEvent(int viewId, WritableMap eventData) {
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
