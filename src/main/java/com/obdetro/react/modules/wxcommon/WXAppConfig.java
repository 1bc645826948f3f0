package com.obdetro.react.modules.wxcommon;

import com.evsafen.sdk.utils.ApplicationUtil;
import com.garronix.rnx_adr.R;

/**
 * The app's WeChat open-platform app id, the setting wx_app_id (empty: WeChat isn't set up).
 */
public class WXAppConfig {

    public static String getAppId() {
        // Read through the application's resources on each call; nothing is cached.
        return ApplicationUtil.getApplication().getString(R.string.wx_app_id);
    }
}
