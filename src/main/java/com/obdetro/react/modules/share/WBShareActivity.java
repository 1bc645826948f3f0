/*
 * A subclass of Umeng's WBShareCallBackActivity that inherits everything and adds no code.
 */
package com.obdetro.react.modules.share;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
