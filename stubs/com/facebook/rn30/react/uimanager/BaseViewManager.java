// Stand-in for the rn30 layer (the maker's repackaged React Native 0.30 UI layer on the 0.63 bridge): the base view manager, handed on to the RN 0.63 one.
package com.facebook.rn30.react.uimanager;

import android.view.View;

public abstract class BaseViewManager<T extends View, C extends LayoutShadowNode>
        extends com.facebook.react.uimanager.BaseViewManager<T, C> implements ViewManager {
}
