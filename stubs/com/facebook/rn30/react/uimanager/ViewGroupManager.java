// Stand-in for the rn30 layer (the maker's repackaged React Native 0.30 UI layer on the 0.63 bridge): the view group manager, handed on to the RN 0.63 one.
package com.facebook.rn30.react.uimanager;

import android.view.ViewGroup;

public abstract class ViewGroupManager<T extends ViewGroup>
        extends com.facebook.react.uimanager.ViewGroupManager<T> implements ViewManager {
}
