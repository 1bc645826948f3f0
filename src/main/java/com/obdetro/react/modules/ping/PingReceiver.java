/*
 * JavaScript module that PingModule calls to deliver each numbered ping.
 */
package com.obdetro.react.modules.ping;

import com.facebook.react.bridge.JavaScriptModule;

public interface PingReceiver extends JavaScriptModule {
    void ping(int sn);
}
