/*
 * Carries a login result string from a native login view to JavaScript as a React Native event:
 * the constructor stores the view id and the JSON text, and dispatch sends that text under the key
 * loginResult with the fixed event name.
 */
package com.evsafen.lib.login.modules;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class OnLoginResultEvent extends Event<OnLoginResultEvent> {

    /**
     * WebLoginViewManager maps this name to the JS prop onLoginResult in its exported direct event
     * constants, so the two must match.
     */
    public static final String EVENT_NAME = "topOnLoginResult";

    String mResultJson;

    public OnLoginResultEvent(int viewId, String resultJson) {
        super(viewId);
        mResultJson = resultJson;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(),
                getEventName(),
                serializeEventData());
    }

    private WritableMap serializeEventData() {
        WritableMap eventData = Arguments.createMap();
        eventData.putString("loginResult", mResultJson);
        return eventData;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }
}
