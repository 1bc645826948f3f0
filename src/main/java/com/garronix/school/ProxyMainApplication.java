package com.garronix.school;

import com.evsafen.sdk.tinker.BaseApplication;

/**
 * The application and loader classes are passed by name as strings, so this class holds no
 * compile-time reference to MainApplication.
 */
public class ProxyMainApplication extends BaseApplication {
  public ProxyMainApplication() {
    // 7: tinker flags with all patch types enabled
    super(7, "com.garronix.school.MainApplication", "com.tencent.tinker.loader.TinkerLoader", false);
  }
}
