package com.obdetro.react.views.webview.events;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * An uncaught error of the page's JS, with {errMsg}, the error as the page reported it.
 */
public class TopJSRuntimeErrorEvent extends Event<TopJSRuntimeErrorEvent> {
  public static final String EVENT_NAME = "topJSRuntimeError";

  private final WritableMap mEventData;

  public TopJSRuntimeErrorEvent(int viewId, WritableMap eventData) {
    super(viewId);
    mEventData = eventData;
  }

  /**
   * Coalescing is off, so every error reaches JS.
   */
  @Override
  public boolean canCoalesce() {
    // Returning false means each event is delivered separately instead of being merged.
    return false;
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
