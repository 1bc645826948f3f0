package com.obdetro.react.activityfork;

import com.obdetro.react.activity.RNXActivity;

/**
 * 由 ActivityHolder 按需分配的 Activity
 */
public class RNXActivity1 extends RNXActivity {
}
