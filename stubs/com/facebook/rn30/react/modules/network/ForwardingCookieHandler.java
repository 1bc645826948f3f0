// Stand-in for the rn30 layer (the maker's repackaged React Native 0.30 UI layer on the 0.63 bridge): the cookie handler, handed on to the RN 0.63 one.
package com.facebook.rn30.react.modules.network;

import com.facebook.react.bridge.ReactContext;

public class ForwardingCookieHandler extends com.facebook.react.modules.network.ForwardingCookieHandler {

    public ForwardingCookieHandler(ReactContext context) {
        super(context);
    }
}
