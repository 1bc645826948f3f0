package com.obdetro.react.activityfork;

import com.obdetro.react.activity.TransparentReactActivity;

/**
 * 由 ActivityHolder 按需分配的透明 Activity
 */
public class TransparentRNXActivity3 extends TransparentReactActivity {
}
