package com.obdetro.react.rn30.switchview;

import com.facebook.rn30.react.uimanager.ViewManager;

/**
 * The rn30 counterpart of the switch; the rn30 layer runs on the RN 0.63 view managers.
 */
public class PReactSwitchManager extends com.obdetro.react.views.switchview.PReactSwitchManager implements ViewManager {
}
